/*
 * Wires remote compilation into a Java project. It applies the Java plugin, adds remoteCompileJava
 * ahead of compileJava, and adds a remoteCompile task that remoteCompileJava depends on and that
 * runs after clean. When remoteCompile runs and remote compilation is enabled, it collects the
 * target task and every task that task depends on. Each of those tasks is then made to wait for
 * remoteCompileJava and to run only if remote compilation is disabled.
 */
package dev.obsano.buildservice;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.logging.Logger;
import org.gradle.api.plugins.JavaPlugin;

public class RemoteBuildPlugin implements Plugin<Project> {
    /**
     * The onlyIf condition is evaluated when the task is about to run, so the task is skipped
     * whenever remoteCompileJava reports itself enabled, and runs normally once --disableRemote is
     * given.
     */
    void disableTask(RemoteCompileJavaTask remoteCompileJava, Task task) {
        if (task != null) {
            task.dependsOn(remoteCompileJava);
            task.onlyIf(e -> !remoteCompileJava.getEnabled());
        }
    }

    /**
     * Depth-first walk that adds a task and everything it depends on to tasks, which also serves
     * as the visited set. Example: A depends on B and C, and B depends on C. C is reached through
     * B, then skipped back at A because it is already in the set.
     */
    void getDependenciesRecursive(Task task, Set<Task> tasks) {
        if (tasks == null){
            tasks = new HashSet<>();
        }
        tasks.add(task);
        Set<? extends Task> dependencies = task.getTaskDependencies().getDependencies(task);
        dependencies.removeAll(tasks);
        Iterator<? extends Task> it = dependencies.iterator();
        while(it.hasNext()) {
            Task depTask = it.next();
            if (tasks.contains(depTask)){
                it.remove();
                continue;
            }
            getDependenciesRecursive(depTask, tasks);
        }
    }

    @Override
    public void apply(Project project) {
        Logger logger = project.getLogger();

        List<String> taskNames = project.getGradle().getStartParameter().getTaskNames();
        logger.debug("Gradle was started with following tasks:");
        taskNames.forEach(logger::debug);

        project.getPluginManager().apply(JavaPlugin.class);

        RemoteCompileJavaTask remoteCompileJava = project.getTasks().create("remoteCompileJava", RemoteCompileJavaTask.class);

        // compileJava exists here only because the Java plugin was applied just above;
        // requireNonNull makes its absence fail immediately.
        Objects.requireNonNull(
                project.getTasks().findByName("compileJava"))
                    .dependsOn(remoteCompileJava);

        Task remoteCompileRegistrar = project.task("remoteCompile").doFirst(it -> {
            if (!remoteCompileJava.isEnabled()) {
                return;
            }
            Set<Task> tasksToDisable = new HashSet<>();

            getDependenciesRecursive(project.getTasks().findByName(remoteCompileJava.getTargetTask()), tasksToDisable);

            logger.debug("Following tasks are skipped locally:");

            tasksToDisable.forEach(task -> {
                // Excluding these avoids a cycle, because remoteCompileJava already depends on
                // this registrar task, and a task cannot wait on itself.
                if (task.equals(remoteCompileJava) || task.equals(it)) {
                    return;
                }
                logger.debug(task.getName());
                disableTask(remoteCompileJava, task);
            });
        });

        remoteCompileRegistrar.mustRunAfter(project.getTasks().findByName("clean"));
        remoteCompileJava.dependsOn(remoteCompileRegistrar);
    }
}
