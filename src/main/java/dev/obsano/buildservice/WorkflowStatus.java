/*
 * States a remote build reports; polling stops on FINISHED and fails on FAILED.
 */
package dev.obsano.buildservice;

public enum WorkflowStatus {
    WAITING,
    RUNNING,
    FINISHED,
    FAILED
}
