/*
 * Builds agent setup tasks, each described as "Install <tool>". kubectl and Helm are downloaded at
 * pinned versions into /usr/local/bin, and envsubst is installed through apt-get.
 */
package com.atlassian.k8s.ci;

import com.atlassian.bamboo.specs.builders.task.ScriptTask;

/**
 * Script tasks that install the tools the deploy jobs use on the build agent.
 */
public final class K8sScripts {
    private static final String BIN = "/usr/local/bin";

    private K8sScripts() {
    }

    public static ScriptTask installKubectlTool() {
        // With -f, curl fails on an HTTP error, so chmod never runs on an error page.
        return install("kubectl", "curl -fsSLo " + BIN + "/kubectl https://dl.k8s.io/release/v1.21.2/bin/linux/amd64/kubectl"
                + " && chmod +x " + BIN + "/kubectl");
    }

    public static ScriptTask installHelmTool() {
        // --strip-components=1 drops the archive's linux-amd64 folder, so the helm binary lands
        // directly in BIN.
        return install("Helm", "curl -fsSL https://get.helm.sh/helm-v3.6.2-linux-amd64.tar.gz"
                + " | tar -xzf - -C " + BIN + " --strip-components=1 linux-amd64/helm");
    }

    public static ScriptTask installEnvsubstTool() {
        return install("envsubst", "apt-get update && apt-get install -y gettext-base");
    }

    private static ScriptTask install(final String tool, final String script) {
        return new ScriptTask().description("Install " + tool).inlineBody(script);
    }
}
