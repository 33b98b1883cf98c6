/*
 * Drives the plugin end to end. A Python stub service is started once for the whole class. Each
 * test writes a fresh two-class Gradle project into a temporary folder, runs the stub Gradle with
 * chosen tasks and flags, and checks the plain console output and the exit code. The cases are
 * remote builds switched off, a remote compile whose classes end up in the jar, and a compile
 * error that fails the build.
 */
package dev.obsano.buildservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plugin, as built by this Maven run, in real Gradle (stubs/gradle) against stubs/buildservice.py. */
class RemoteBuildPluginTest {
    static final String PROJECT_ID = "3f2c1a52-9a1e-4c53-8d0c-1f0e7e4a6b11";
    /**
     * Shared by all tests; it is started in startBuildService and killed in stopBuildService.
     */
    static Process buildService;

    @TempDir
    Path project;

    @BeforeAll
    static void startBuildService() throws Exception {
        buildService = new ProcessBuilder("python3", "stubs/buildservice.py", "8035").inheritIO().start();
        // Polls the port up to 50 times, 200 ms apart, for about ten seconds in all. If the stub
        // never answers, the loop simply ends and the tests run anyway.
        for (int i = 0; i < 50; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8035)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopBuildService() {
        buildService.destroy();
    }

    @Test
    void disableRemoteBuildsLocally() throws Exception {
        String output = gradle("remoteCompileJava", "--disableRemote", "--projectId=" + PROJECT_ID, "build");

        // With --disableRemote the remote task still runs but only reports that it is disabled,
        // and the local compileJava builds the jar.
        assertTrue(output.contains("> Task :remoteCompile\n"), output);
        assertTrue(output.contains("remote build disabled"), output);
        assertTrue(output.contains("> Task :compileJava\n"), output);
        assertTrue(Files.exists(project.resolve("build/libs/demo.jar")), output);
    }

    @Test
    void remoteBuildCompilesUpToTargetTask() throws Exception {
        String output = gradle("remoteCompileJava", "--projectId=" + PROJECT_ID, "--targetTask=classes",
                "--performanceMeasure", "jar");

        assertTrue(output.contains("Remote build finished\nin "), output);
        // compileJava is skipped, so Main and Helper in the fresh project's jar must come from the
        // remote build.
        assertTrue(output.contains("> Task :compileJava SKIPPED"), output);
        try (JarFile jar = new JarFile(project.resolve("build/libs/demo.jar").toFile())) {
            assertTrue(jar.getEntry("demo/Main.class") != null && jar.getEntry("demo/Helper.class") != null);
        }
    }

    @Test
    void failingRemoteBuildFailsTheBuild() throws Exception {
        Files.createDirectories(project.resolve("src/main/java/demo"));
        // This file has a syntax error; gradle() below leaves it in place and writes Main and
        // Helper beside it.
        Files.writeString(project.resolve("src/main/java/demo/Broken.java"), "class Broken { int x = ; }");

        String output = gradle(false, "remoteCompileJava", "--projectId=" + PROJECT_ID, "--targetTask=classes", "jar");

        assertTrue(output.contains("Remote compile Failed"), output);
    }

    String gradle(String... args) throws Exception {
        return gradle(true, args);
    }

    String gradle(boolean succeeds, String... args) throws Exception {
        List<String> plugin = new ArrayList<>(List.of(Path.of("target/classes").toAbsolutePath().toString()));
        // target/plugin.classpath holds the plugin's dependency paths on one line, joined by the
        // platform path separator.
        plugin.addAll(List.of(Files.readString(Path.of("target/plugin.classpath")).trim().split(File.pathSeparator)));
        Files.writeString(project.resolve("settings.gradle"), "rootProject.name = 'demo'\n");
        // Sets the Gradle JVM's HTTP proxy to the stub's port, so HTTP requests that use the
        // default proxy settings reach the stub.
        Files.writeString(project.resolve("gradle.properties"),
                "systemProp.http.proxyHost=127.0.0.1\nsystemProp.http.proxyPort=8035\n");
        Files.writeString(project.resolve("build.gradle"), "buildscript { dependencies { classpath files('"
                + String.join("', '", plugin) + "') } }\napply plugin: dev.obsano.buildservice.RemoteBuildPlugin\n");
        Path sources = Files.createDirectories(project.resolve("src/main/java/demo"));
        // Main reads Helper.NAME, so the two files must be compiled together.
        Files.writeString(sources.resolve("Main.java"), "package demo; class Main { String s = Helper.NAME; }");
        Files.writeString(sources.resolve("Helper.java"), "package demo; class Helper { static String NAME = \"x\"; }");

        List<String> command = new ArrayList<>(List.of(Path.of("stubs/gradle").toAbsolutePath().toString(),
                "-p", project.toString(), "--console=plain"));
        command.addAll(List.of(args));
        Process gradle = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all the merged stdout and stderr before waitFor keeps Gradle from blocking on a
        // full pipe.
        String output = new String(gradle.getInputStream().readAllBytes());
        if (succeeds) {
            assertEquals(0, gradle.waitFor(), output);
        } else {
            assertNotEquals(0, gradle.waitFor(), output);
        }
        return output;
    }
}
