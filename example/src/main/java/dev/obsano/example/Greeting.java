/*
 * Holds a name and builds its greeting by prefixing "Hello, ".
 */
package dev.obsano.example;

public class Greeting {
    private final String name;

    public Greeting(String name) {
        this.name = name;
    }

    public String text() {
        return "Hello, " + name;
    }
}
