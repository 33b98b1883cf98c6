/*
 * Runs a Java build on a remote service through Docker. It asks the service for the registry,
 * image, tag and build ID, builds an image from the project root with a bundled Dockerfile, and
 * pushes it. It then starts the build, polls its status and unpacks the returned artifacts into
 * the project root. Every later step reads dockerBuildInfo, so getDockerBuildInfo must run first,
 * and one OkHttpClient carries all HTTP calls. ANSI cursor moves draw the upload rows and the
 * spinner, so AnsiConsole is installed around the action.
 */
package dev.obsano.buildservice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.async.ResultCallback;
import com.github.dockerjava.api.command.BuildImageResultCallback;
import com.github.dockerjava.api.model.BuildResponseItem;
import com.github.dockerjava.api.model.PushResponseItem;
import com.github.dockerjava.api.model.ResponseItem;
import com.github.dockerjava.core.DefaultDockerClientConfig;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.logging.Logger;
import org.gradle.api.tasks.Console;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;

public class RemoteCompileJavaTask extends DefaultTask {
    // Backend API URL
    private static final String buildServiceURL = "http://api.buildservice.example";
    /**
     * Set by --disableRemote. When true, the action returns at once and getEnabled reports false,
     * which lets the locally skipped tasks run again.
     */
    private boolean disabled;
    private final static boolean localDevMode = false;
    private boolean performanceMeasure = false;
    /**
     * Identifies the project on the service and forms the path of the first request; it stays null
     * unless --projectId is given.
     */
    private UUID projectId;

    /**
     * With the default, assemble and everything it depends on are handed to the remote build by
     * the plugin.
     */
    private String targetTask = "assemble";

    @Internal
    OkHttpClient restClient = new OkHttpClient();
    /**
     * Filled by remoteBuild from the service reply. Its registry, image, tag and buildId feed the
     * Docker client, the image tag and every build URL.
     */
    @Internal
    DockerBuildOptions dockerBuildInfo;

    /**
     * Set only when performanceMeasure is on; the end of the action reads it under the same
     * condition.
     */
    private LocalTime startTime;

    @Option(option = "disableRemote", description = "Disable remote compilation")
    public RemoteCompileJavaTask setDisabled(boolean disabled) {
        this.disabled = disabled;
        return this;
    }

    /**
     * UUID.fromString throws IllegalArgumentException for text that is not a UUID, so a bad
     * --projectId fails while options are parsed.
     */
    @Option(option = "projectId", description = "The ID of the Project, you are compiling for")
    public RemoteCompileJavaTask setProjectId(String projectId) {
        this.projectId = UUID.fromString(projectId);
        return this;
    }

    @Option(option = "targetTask", description = "The remote Compiler executes the Task up to this task, the rest is executed locally")
    public RemoteCompileJavaTask setTargetTask(String targetTask) {
        this.targetTask = targetTask;
        return this;
    }

    @Input
    public UUID getProjectId() {
        return projectId;
    }

    @Input
    public String getTargetTask() {
        return this.targetTask;
    }

    /**
     * Combines Gradle's own enabled flag with --disableRemote. The plugin's onlyIf reads this
     * value, so local tasks run exactly when it is false.
     */
    @Input
    @Override
    public boolean getEnabled() {
        return super.getEnabled() && !disabled;
    }

    @Input
    public boolean isDisabled() {
        return disabled;
    }

    @Input
    public boolean isPerformanceMeasure() {
        return performanceMeasure;
    }

    @Option(option = "performanceMeasure", description = "Enable performance Measures")
    public RemoteCompileJavaTask setPerformanceMeasure(boolean performanceMeasure) {
        this.performanceMeasure = performanceMeasure;
        return this;
    }

    public static String getBuildServiceURL() {
        return buildServiceURL;
    }

    public OkHttpClient getRestClient() {
        return restClient;
    }

    @TaskAction
    public void remoteBuild() {
        Logger logger = getProject().getLogger();

        // Checked before the ANSI install and before any network call, so a disabled run touches
        // neither the service nor Docker.
        if (disabled) {
            logger.lifecycle("remote build disabled");
            return;
        }
        logger.lifecycle("Running Remote Build");

        // Apply a decorator to System.out so we're able to print ANSI sequences
        AnsiConsole.systemInstall();

        if (performanceMeasure) {
            startTime = LocalTime.now();
        }

        // Request dockerRegistry info from host
        this.dockerBuildInfo = getDockerBuildInfo();

        // Must follow getDockerBuildInfo, because the client takes its registry URL from the
        // reply. Try-with-resources closes the client before the HTTP steps, and an IOException
        // from closing is rethrown unchecked.
        try (DockerClient dockerClient = getDockerClient()) {
            // build and push remote's docker container
            buildDockerContainer(dockerClient);
            pushDockerContainer(dockerClient);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // start the remote build
        startBuildProcess();

        // wait for remote process to be completed
        waitForCompletion();

        //download build artifacts
        downloadArtifacts();

        logger.lifecycle("Remote build finished");

        // Logs whole seconds between start and end; for example, a start at 10:00:05 and an end at
        // 10:02:10 log 125.
        if (performanceMeasure) {
            LocalTime endTime = LocalTime.now();
            logger.quiet("in " + ChronoUnit.SECONDS.between(startTime, endTime));
        }
        AnsiConsole.systemUninstall();
    }


    /**
     * Fetches the build's tar.gz from /build/{id}/download and unpacks it over the project root,
     * replacing files of the same name. ArchiveHelper drops entries whose path would leave the
     * root.
     */
    private void downloadArtifacts() {
        getProject().getLogger().lifecycle("Downloading artifacts!");
        Request downloadRequest = new Request.Builder()
                .url(buildServiceURL + "/build/" + dockerBuildInfo.buildId + "/download")
                .build();
        try (Response response = restClient.newCall(downloadRequest).execute()) {
            // A non-2xx status is raised as an IOException so that it joins connection failures in
            // the catch below. An UncheckedIOException from unpacking is not caught there.
            if (!response.isSuccessful()) {
                throw new IOException("Download answered " + response.code());
            }
            //unpack into project root
            ArchiveHelper.unTarGz(response.body().byteStream(), getProject().getRootDir().toPath());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("Couldn't download Artifact");
        }
    }

    @Console
    public String getDescription() {
        return "Run compilation remotely";
    }

    private int loadingStep = 0;
    /**
     * Moves the cursor up one line and overwrites that line with the next spinner glyph, so
     * successive polls animate in place. loadingStep runs from 0 to 4 and wraps, giving | / - \ |
     * and then | again.
     */
    void printLoadingCircle() {
        Logger logger = getLogger();

        char character;
        switch(loadingStep)
        {
            case 0: character = '|'; break;
            case 1: character = '/'; break;
            case 2: character = '-'; break;
            case 3: character = '\\'; break;
            case 4: character = '|'; break;
            default: character = '-'; break;
        }
        logger.quiet(Ansi.ansi().cursorUpLine().a(character).reset().toString());

        loadingStep = (loadingStep+1) % 5;
    }

    /**
     * Polls /build/{id}/status every 1.5 seconds, sleeping before each request, until the service
     * reports FINISHED; FAILED aborts the task. The body must be a JSON string naming a
     * WorkflowStatus, such as "RUNNING", which Jackson maps to the enum. WAITING and RUNNING only
     * advance the spinner. The loop ends only on FINISHED, FAILED, an I/O or parse error, or
     * interruption.
     */
    void waitForCompletion() {
        Logger logger = getProject().getLogger();

        logger.lifecycle("waiting for build completion ");
        // Prints an empty line for the spinner's first cursor-up to overwrite, so the waiting
        // message stays visible.
        getLogger().quiet(Ansi.ansi().newline().reset().toString());

        try {
            while(true) {
                Thread.sleep(1500);

                Request statusRequest = new Request.Builder()
                        .url(buildServiceURL + "/build/" + dockerBuildInfo.buildId + "/status")
                        .build();

                try (Response response = restClient.newCall(statusRequest).execute()) {

                    ObjectMapper objectMapper = new ObjectMapper();
                    // Parse response
                    String buildStatus = Objects.requireNonNull(response.body()).string();

                    WorkflowStatus workflowStatus = objectMapper.readValue(buildStatus, WorkflowStatus.class);

                    if (WorkflowStatus.FINISHED.equals(workflowStatus)) {
                        break;
                    }
                    if (WorkflowStatus.FAILED.equals(workflowStatus)) {
                        // GradleException is not an IOException, so it passes the catch below
                        // unchanged.
                        throw new GradleException("Remote compile Failed");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Couldn't get status of build");
                }
                printLoadingCircle();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag before failing, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new GradleException("Waiting for remote build interrupted", e);
        }
        System.out.println(Ansi.ansi().reset().newline());

    }

    /**
     * Sends a GET to /project/{projectId}/build and maps the JSON body onto DockerBuildOptions.
     * Jackson's default mapper throws on unknown properties, and that error, like connection
     * errors, becomes the same RuntimeException.
     */
    DockerBuildOptions getDockerBuildInfo() {
        Request dockerRequest = new Request.Builder()
                .url(buildServiceURL + "/project/" + projectId + "/build")
                .build();

        try (Response response = restClient.newCall(dockerRequest).execute()){
            ObjectMapper objectMapper = new ObjectMapper();
            // Parse response
            String body = response.body().string();
            return objectMapper.readValue(body, DockerBuildOptions.class);
        } catch (IOException e){
            e.printStackTrace();
            throw new RuntimeException("Couldn't connect to buildservice");

        }
    }

    /**
     * Posts an empty JSON object to /build/{id}/start. A non-2xx status fails with the status
     * code, and a connection error becomes a RuntimeException.
     */
    private void startBuildProcess() {
        Request startRequest = new Request.Builder()
                .post(RequestBody.create("{}", MediaType.get("application/json")))
                .url(buildServiceURL + "/build/" + dockerBuildInfo.buildId + "/start")
                .build();

        try (Response response = restClient.newCall(startRequest).execute()){
            if (!response.isSuccessful()) {
                throw new GradleException("Couldn't start remote build: " + response.code());
            }
            getProject().getLogger().info("Remote Task Scheduled");
        } catch (IOException e){
            e.printStackTrace();
            throw new RuntimeException("Couldn't connect to buildservice");
        }
    }

    /**
     * Connects to a Docker daemon on localhost port 2375 over TCP, using the registry from the
     * service reply, so dockerBuildInfo must be set before this is called.
     */
    @Internal
    public DockerClient getDockerClient() {
        DockerClientConfig dockerConfig = DefaultDockerClientConfig.createDefaultConfigBuilder()
                .withDockerHost("tcp://localhost:2375")
                .withRegistryUrl(dockerBuildInfo.registry)
                .build();
        return DockerClientBuilder.getInstance(dockerConfig).build();
    }

    @Internal
    public InputStream getDockerfile() {
        // BuildType is fixed to JAVA_14
        BuildType buildType = BuildType.JAVA_14;
        // Each case loads its Dockerfile from the classpath root.
        return switch (buildType) {
            case JAVA_8 -> this.getClass().getResourceAsStream("/JDK8.Dockerfile");
            case JAVA_11 -> this.getClass().getResourceAsStream("/JDK11.Dockerfile");
            case JAVA_14 -> this.getClass().getResourceAsStream("/JDK14.Dockerfile");
            default -> this.getClass().getResourceAsStream("/Dockerfile");
        };
    }

    /**
     * Forms registry/image:tag; for example, registry r, image app and tag 42 give r/app:42. The
     * same string tags the built image and names the pushed one, so both steps stay aligned.
     */
    public String calculateImageTag(DockerClient dockerClient) {
        return dockerBuildInfo.registry + "/" + dockerBuildInfo.image + ":" + dockerBuildInfo.tag;
    }

    /**
     * Copies a tree entry by entry. Files.walk yields each directory before its contents and
     * forEachOrdered keeps that order, so parent directories exist when files arrive. Paths whose
     * text contains .gradle/ or build/ are skipped, which also matches names such as mybuild/. The
     * directories themselves lack the slash and are still created empty. A failed entry, including
     * one already present at the target, is printed, and the walk goes on.
     */
    private void copyFolder(Path src, Path dest) throws IOException {
        try (Stream<Path> stream = Files.walk(src)) {
            stream.forEachOrdered(sourcePath -> {
                if (sourcePath.toString().contains(".gradle/") || sourcePath.toString().contains("build/")) {
                    return;
                }
                try {
                    Files.copy(sourcePath, dest.resolve(src.relativize(sourcePath)));
                } catch (IOException e) {
                    System.err.println(e.getMessage());
                }
            });
        }
    }

    /**
     * Deletes a tree bottom-up. In reverse order a child path such as a/b sorts before its parent
     * a, so each directory is empty when its turn comes. File.delete signals failure only by
     * returning false, and that result is not read.
     */
    private void deleteFolder(Path folder) {
        try (Stream<Path> walk = Files.walk(folder)) {
            walk
                .sorted(Comparator.reverseOrder())
                .map(Path::toFile)
                .forEach(File::delete);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * this adds a copy of the remote-build-plugin to the Context.
     */
    private void temporarilyCopyPlugin() {
        Path rootDir = getProject().getRootDir().toPath();
        // The source is a directory named remote-build-plugin beside the project root.
        Path remoteBuildPluginDir = rootDir.resolve("../remote-build-plugin").toAbsolutePath();
        Path remoteBuildPluginLocalDir = Paths.get(rootDir.toString(), "/remote-build-plugin");

        try {
            // deleteIfExists removes only a file or an empty directory. A non-empty copy throws,
            // the message is printed and nothing is copied.
            Files.deleteIfExists(remoteBuildPluginLocalDir);
            copyFolder(remoteBuildPluginDir, remoteBuildPluginLocalDir);
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }

    /**
     * Removes the copy that temporarilyCopyPlugin places in the project root. Files.walk throws
     * when that copy is absent, which surfaces as UncheckedIOException.
     */
    private void temporarilyRemovePlugin() {
        File rootDir = getProject().getRootDir();
        Path remoteBuildPluginLocalDir = Paths.get(rootDir.toString(), "./remote-build-plugin");
        deleteFolder(remoteBuildPluginLocalDir);
    }

    /**
     * Builds the image with the whole project root as context, from the bundled Dockerfile written
     * to a temp file inside that root, and tags it with calculateImageTag. Build output is logged
     * as it arrives, and awaitImageId waits up to five minutes, throwing if no image ID comes
     * back. Any failure during the build becomes a GradleException. If the temp file cannot be
     * created, the error is only printed and no image is built. The finally block tries to remove
     * the temp file whenever it was created.
     */
    public void buildDockerContainer(DockerClient dockerClient) {
        Path tempDockerfile = null;
        try {
            tempDockerfile = Files.createTempFile(getProject().getRootDir().toPath(), "build-service", ".Dockerfile");
            try (InputStream dockerfile = getDockerfile()) {
                Files.copy(dockerfile, tempDockerfile, StandardCopyOption.REPLACE_EXISTING);
                dockerClient.buildImageCmd()
                    .withDockerfile(tempDockerfile.toFile())
                    .withBaseDirectory(getProject().getRootDir())
                        .withTags(Set.of(calculateImageTag(dockerClient)))
                    .exec(new BuildImageResultCallback() {
                        @Override
                        public void onNext(BuildResponseItem item) {
                            // Items without stream text are not logged, so empty lines never reach
                            // the output.
                            if (item.getStream() != null && !item.getStream().isEmpty()) {
                                getLogger().lifecycle(item.getStream());
                            }
                            super.onNext(item);
                        }
                        @Override
                        public void onError(Throwable error) {
                            error.printStackTrace();
                            // Handing the error to the base callback records it, so the awaiting
                            // call can end with that failure.
                            super.onError(error);
                        }
                    })
                    .awaitImageId(5, TimeUnit.MINUTES);
                Thread.sleep(1000);

            } catch (Exception e) {
                e.printStackTrace();
                throw new GradleException("Couldn't build docker image", e);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (tempDockerfile != null) {
                    Files.delete(tempDockerfile);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Pushes the tagged image and draws one progress row per layer ID below a saved cursor
     * position. uploadKeys fixes each layer's row in arrival order, and progressMap keeps the
     * highest percentage drawn for each layer. The method waits up to five minutes, and a timeout
     * or an interruption fails the task.
     */
    public void pushDockerContainer(DockerClient dockerClient) {
        LinkedHashMap<String, Double> progressMap = new LinkedHashMap<>();
        LinkedList<String> uploadKeys = new LinkedList<>();

        // Saves the position just above the progress area; every later write restores it and moves
        // down by a row count.
        getLogger().quiet(Ansi.ansi().cursorUpLine().saveCursorPosition().toString());

        try {
            ResultCallback.Adapter<PushResponseItem> dockerPush = dockerClient
                .pushImageCmd(calculateImageTag(dockerClient))
                .exec(new ResultCallback.Adapter<PushResponseItem>() {
                    @Override
                    public void onNext(PushResponseItem push) {
                        ResponseItem.ProgressDetail progressDetail = push.getProgressDetail();
                        // Status items without byte counts carry no percentage and are passed
                        // through untouched.
                        if (progressDetail == null || progressDetail.getCurrent() == null || progressDetail.getTotal() == null) {
                            super.onNext(push);
                            return;
                        }

                        String id = push.getId();
                        Double partialProgress = progressMap.computeIfAbsent(id, s -> 0D);

                        // A new layer gets a fresh line by moving below the existing rows and
                        // printing a newline; its row is its position in uploadKeys.
                        if (!uploadKeys.contains(id)) {
                            getLogger().quiet(Ansi.ansi().restoreCursorPosition().saveCursorPosition().cursorDownLine(uploadKeys.size()).newline().toString());
                            uploadKeys.add(id);
                        }

                        // Percent of this layer sent; for example, 512 of 2048 bytes gives 25.0. A
                        // value that does not exceed the last one drawn causes no redraw.
                        double currentPartialProgress = progressDetail.getCurrent().doubleValue() / progressDetail.getTotal().doubleValue() * 100D;
                        if (currentPartialProgress > partialProgress) {
                            int index = uploadKeys.indexOf(id);
                            // The offset is index + 1 because the first layer sits one line below
                            // the saved position.
                            getLogger().quiet(Ansi.ansi().restoreCursorPosition().saveCursorPosition().cursorDownLine(index + 1).a("Upload (" + id + "): " + currentPartialProgress + "%").toString());
                            progressMap.put(id, currentPartialProgress);
                        }
                        super.onNext(push);
                    }
                });

            // awaitCompletion returns false when five minutes pass before the push ends.
            if (!dockerPush.awaitCompletion(5, TimeUnit.MINUTES)) {
                throw new GradleException("Could not Upload Context to Buildservice in time");
            }
            getLogger().quiet(Ansi.ansi().reset().toString());
        } catch (InterruptedException e) {
            System.err.println("Could not Upload Context to Buildservice");
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new GradleException("Could not Upload Context to Buildservice", e);
        }
    }
}
