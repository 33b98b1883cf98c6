/*
 * Java versions a build can target, each mapped to its own Dockerfile resource.
 */
package dev.obsano.buildservice;

public enum BuildType {
    JAVA_14,
    JAVA_11,
    JAVA_8
}
