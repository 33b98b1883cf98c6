/*
 * Prints the greeting for "remote build" to standard output.
 */
package dev.obsano.example;

public class Hello {
    public static void main(String[] args) {
        System.out.println(new Greeting("remote build").text());
    }
}
