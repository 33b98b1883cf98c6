/*
 * Holds the registry, image, tag, protocol and build ID that the build service returns, filled by
 * Jackson from the service's JSON reply. Each setter returns the same instance, so calls can be
 * chained.
 */
package dev.obsano.buildservice;

import java.util.UUID;

public class DockerBuildOptions {
    public String registry;
    public String image;
    public String tag;
    public String protocoll;
    public UUID buildId;

    public DockerBuildOptions setRegistry(String registry) {
        this.registry = registry;
        return this;
    }

    public DockerBuildOptions setImage(String image) {
        this.image = image;
        return this;
    }

    public DockerBuildOptions setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public DockerBuildOptions setProtocoll(String protocoll) {
        this.protocoll = protocoll;
        return this;
    }

    public DockerBuildOptions setBuildId(UUID buildId) {
        this.buildId = buildId;
        return this;
    }
}
