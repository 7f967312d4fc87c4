/*
 * Defines a Bamboo build plan in code and publishes it to a Bamboo server. plan() builds two
 * stages, which Bamboo runs in order. The first stage builds the distribution and a Docker image
 * tagged with BAMBOO_BUILD_KEY. The second stage gets one job per deployment strategy from
 * K8sDevLoopVars: each job checks out the source and the Helm charts, prepares kube config and
 * tools, renders Helm overrides, installs the chart and runs integration tests, then collects pod
 * logs and uninstalls in final tasks. Both stages use the same tag, so the tests deploy the image
 * built in that same plan run.
 */
package com.atlassian.k8s;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.Variable;
import com.atlassian.bamboo.specs.api.builders.notification.Notification;
import com.atlassian.bamboo.specs.api.builders.notification.NotificationRecipient;
import com.atlassian.bamboo.specs.api.builders.pbc.ContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainer;
import com.atlassian.bamboo.specs.api.builders.pbc.ExtraContainerSize;
import com.atlassian.bamboo.specs.api.builders.pbc.PerBuildContainerForJob;
import com.atlassian.bamboo.specs.api.builders.plan.Job;
import com.atlassian.bamboo.specs.api.builders.plan.Plan;
import com.atlassian.bamboo.specs.api.builders.plan.Stage;
import com.atlassian.bamboo.specs.api.builders.plan.artifact.Artifact;
import com.atlassian.bamboo.specs.api.builders.plan.branches.BranchCleanup;
import com.atlassian.bamboo.specs.api.builders.plan.branches.PlanBranchManagement;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.AllOtherPluginsConfiguration;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.ConcurrentBuilds;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;
import com.atlassian.bamboo.specs.api.builders.repository.VcsRepositoryIdentifier;
import com.atlassian.bamboo.specs.api.builders.task.Task;
import com.atlassian.bamboo.specs.api.builders.trigger.AnyTriggerCondition;
import com.atlassian.bamboo.specs.api.builders.trigger.Trigger;
import com.atlassian.bamboo.specs.api.builders.trigger.TriggerCondition;
import com.atlassian.bamboo.specs.builders.notification.PlanFailedNotification;
import com.atlassian.bamboo.specs.builders.notification.WatchersRecipient;
import com.atlassian.bamboo.specs.builders.task.CheckoutItem;
import com.atlassian.bamboo.specs.builders.task.MavenTask;
import com.atlassian.bamboo.specs.builders.task.ScriptTask;
import com.atlassian.bamboo.specs.builders.task.VcsCheckoutTask;
import com.atlassian.bamboo.specs.builders.trigger.RepositoryPollingTrigger;
import com.atlassian.bamboo.specs.util.MapBuilder;
import com.atlassian.k8s.ci.BambooServers;
import com.atlassian.k8s.ci.K8sDeploymentStrategy;
import com.atlassian.k8s.ci.K8sDevLoopVars;
import com.atlassian.k8s.ci.K8sScripts;

import java.time.Duration;
import java.util.List;

import static java.lang.String.format;

@BambooSpec
public class BitbucketK8sPlanSPec {
    /**
     * One name with three roles: the linked repository name, the checkout subdirectory, and the
     * working directory for the Helm scripts and artifact paths; renaming it changes all three.
     */
    private static final String HELM_CHARTS = "data-center-helm-charts";
    /**
     * Only the deploy job checks the source out here, and its test Maven task runs in this
     * directory; the build job checks out into the working directory root.
     */
    private static final String BITBUCKET_CHECKOUT_PATH = "bitbucket";
    /**
     * Must match a repository linked to the plan, because linkedRepositories and both checkout
     * tasks refer to it by this exact name.
     */
    private static final String STASH_REPO_NAME =
            "stash on production-mirror-farm-us-east-1.b.i.a.c";
    /**
     * Bamboo resolves these variables at build time, so plan key "ABC-BBS" and build 17 give the
     * tag "ABC-BBS-17" in both the build and the test Maven runs.
     */
    private static final String BAMBOO_BUILD_KEY = "${bamboo.planKey}-${bamboo.buildNumber}";
    /**
     * Passed as a single NAME="value" environment string to every Maven task: a 2048 MB heap and
     * /tmp as the temp directory.
     */
    private static final String MAVEN_OPTS = "MAVEN_OPTS=\"-Xmx2048m -Djava.io.tmpdir=/tmp\"";

    /**
     * The strategies are fetched once and passed both to the deploy job factory and to
     * mergeVariables, so the jobs and the plan variables come from the same list.
     */
    public Plan plan() {
        final List<K8sDeploymentStrategy> k8sDeploymentStrategies =
                K8sDevLoopVars.getK8sDeploymentStrategies();
        // Setting useSystemWideDefault(false) makes the plan carry its own concurrent-build
        // setting. The polling trigger checks the linked repositories every 120 seconds with both
        // custom conditions switched off. Plan branches are deleted 1 day after removal from the
        // repository or after 10 days inactive. stash.branch defaults to master, and watchers are
        // notified when the plan fails.
        return new Plan(K8sDevLoopVars.project(), K8sDevLoopVars.name("Bitbucket"), new BambooKey(K8sDevLoopVars.key("BBS")))
                        .pluginConfigurations(
                                new ConcurrentBuilds().useSystemWideDefault(false),
                                K8sDevLoopVars.OWNER,
                                otherPluginConfiguration()
                        )
                        .stages(
                                new Stage("Build Docker Image")
                                        .jobs(buildAndPublishJob()),
                                new Stage("Deploy and Test")
                                        .jobs(K8sDevLoopVars.getK8sDeployJobs(k8sDeploymentStrategies,
                                                this::installAndTestJob))
                        ).linkedRepositories(STASH_REPO_NAME, HELM_CHARTS)
                        .triggers(
                                new RepositoryPollingTrigger()
                                        .conditions(
                                                new AnyTriggerCondition().config(new MapBuilder()
                                                        .put("custom.rejectBranchBuildWithoutChange.enabled", "false")
                                                        .put("custom.requireIdleChildPlans.enabled", "false")
                                                        .build())
                                        ).withPollingPeriod(Duration.ofSeconds(120))
                        ).variables(K8sDevLoopVars
                                .mergeVariables(k8sDeploymentStrategies, new Variable("stash.branch", "master")))
                        .planBranchManagement(new PlanBranchManagement()
                                .delete(new BranchCleanup()
                                        .whenRemovedFromRepositoryAfterDays(1)
                                        .whenInactiveInRepositoryAfterDays(10)
                                )
                        ).notifications(
                                new Notification()
                                        .type(new PlanFailedNotification())
                                        .recipients(new WatchersRecipient()))
                        .forceStopHungBuilds();
    }

    /**
     * Called once per strategy through the method reference in plan(). Tasks run in order: the
     * kube config and kubectl, helm and envsubst must exist before any script uses them.
     * processHelmOverrides runs Maven clean, so it must come before the install script reads its
     * parameters file under target. Final tasks fetch pod logs before uninstalling, because
     * uninstalling the chart removes the pods. The two artifacts copy every file from the log and
     * config folders under the charts checkout.
     */
    private Job installAndTestJob(final K8sDeploymentStrategy k8sDeploymentStrategy) {
        return K8sDevLoopVars.newDeployAndTestJob(k8sDeploymentStrategy)
                .pluginConfigurations(
                        new PerBuildContainerForJob()
                                .image("registry.example/bitbucket/base_pbc_image:7.0")
                                .size(ContainerSize.XLARGE)
                                .awsRole(k8sDeploymentStrategy.getAwsRole())
                ).artifacts(
                        new Artifact()
                                .name("pod-logs")
                                .copyPattern("*.*")
                                .location(format("%s/target/logs", HELM_CHARTS)),
                        new Artifact()
                                .name("helm-config")
                                .copyPattern("*.*")
                                .location(format("%s/target/config/bitbucket", HELM_CHARTS)))
                .tasks(
                        new VcsCheckoutTask()
                                .description("Checkout Bitbucket Server")
                                .checkoutItems(new CheckoutItem()
                                        .path(BITBUCKET_CHECKOUT_PATH)
                                        .repository(new VcsRepositoryIdentifier()
                                                .name(STASH_REPO_NAME))),
                        new VcsCheckoutTask()
                                .description("Checkout Kubernetes-CI")
                                .checkoutItems(new CheckoutItem()
                                        .path(HELM_CHARTS)
                                        .repository(new VcsRepositoryIdentifier()
                                                .name(HELM_CHARTS))),
                        k8sDeploymentStrategy.generateKubeConfig(),
                        K8sScripts.installKubectlTool(),
                        K8sScripts.installHelmTool(),
                        K8sScripts.installEnvsubstTool(),
                        processHelmOverrides(),
                        installHelmChart(),
                        new MavenTask()
                                .description("Run integration tests")
                                .goal("-B -am -e -nsu verify " +
                                        "--projects :kubernetes-tests " +
                                        "-Phelm,kubernetes " +
                                        "-DdockerImage.version=" + BAMBOO_BUILD_KEY + " " +
                                        "-DskipNpmInstall=true")
                                .workingSubdirectory(BITBUCKET_CHECKOUT_PATH)
                                .environmentVariables(MAVEN_OPTS)
                                .jdk("JDK 8").executableLabel("Maven 3.5")
                )
                .finalTasks(
                        downloadPodLogs(),
                        uninstallHelmChart()
                );
    }

    /**
     * Renders the Helm CI config in the charts checkout. It passes the build's image tag and the
     * release prefix from K8sDevLoopVars, so the chart installs the image built in the first stage
     * under that prefix.
     */
    private MavenTask processHelmOverrides() {
        return new MavenTask()
                .description("Process Helm CI config")
                .goal("-B -nsu clean process-test-resources -Pcustom-docker-image " +
                        "-DdockerImage.version=" + BAMBOO_BUILD_KEY + " " +
                        "-Dhelm.release.prefix=" + K8sDevLoopVars.releasePrefix())
                .environmentVariables(MAVEN_OPTS)
                .jdk("JDK 8").executableLabel("Maven 3.5")
                .workingSubdirectory(HELM_CHARTS);
    }

    /**
     * Install, uninstall and log download differ only in description and script name, so each
     * delegates to helmScript.
     */
    private ScriptTask installHelmChart() {
        return helmScript("Install Helm chart", "helm_install.sh");
    }

    private ScriptTask uninstallHelmChart() {
        return helmScript("Uninstall Helm chart", "helm_uninstall.sh");
    }

    /**
     * Added as a final task so pod logs are collected even when the tests fail.
     */
    private ScriptTask downloadPodLogs() {
        return helmScript("Download pod logs", "download_logs.sh");
    }

    /**
     * Each script gets the Helm parameters file as its only argument, relative to the charts
     * checkout. For example, "download_logs.sh" becomes "bash src/test/scripts/download_logs.sh
     * target/config/bitbucket/helm_parameters".
     */
    private static ScriptTask helmScript(final String description, final String scriptFilename) {
        return new ScriptTask()
                .description(description)
                .workingSubdirectory(HELM_CHARTS)
                .inlineBody(format("bash src/test/scripts/%s target/config/bitbucket/helm_parameters", scriptFilename));
    }

    /**
     * The extra "docker" container runs Docker-in-Docker for the image build. The first Maven run
     * installs the distribution module and its upstream modules (-am) without tests, using one
     * thread per core (-T1C). The second run builds the image from the kubernetes-tests project
     * with the custom-docker-image profile, so it must come after the distribution is installed.
     */
    private Job buildAndPublishJob() {
        return new Job("Build and publish docker image", new BambooKey("BUILD"))
                .pluginConfigurations(
                        new PerBuildContainerForJob()
                                .image("registry.example/bitbucket/base_pbc_image:7.0")
                                .size(ContainerSize.XLARGE)
                                .extraContainers(new ExtraContainer()
                                        .name("docker")
                                        .image("docker:stable-dind")
                                        .size(ExtraContainerSize.REGULAR))
                ).tasks(
                        new VcsCheckoutTask()
                                .description("Checkout source")
                                .checkoutItems(new CheckoutItem()
                                        .repository(new VcsRepositoryIdentifier()
                                                .name(STASH_REPO_NAME))),
                        new MavenTask()
                                .description("Build distribution")
                                .goal("-B -am -e -nsu install  " +
                                        "-DskipTests=true " +
                                        "-Pfull " +
                                        "-T1C " +
                                        "-pl :bitbucket-distribution")
                                .environmentVariables(MAVEN_OPTS)
                                .jdk("JDK 8").executableLabel("Maven 3.5"),
                        new MavenTask()
                                .description("Build and publish docker image")
                                .goal("-B -am -e -nsu install " +
                                        "--projects :kubernetes-tests " +
                                        "-Pcustom-docker-image,kubernetes " +
                                        "-DdockerImage.version=" + BAMBOO_BUILD_KEY)
                                .environmentVariables(MAVEN_OPTS)
                                .jdk("JDK 8").executableLabel("Maven 3.5")
                );
    }

    /**
     * Nested maps become raw plugin settings under "custom". The hung-build killer stops hung
     * builds and comments on them. A build is labelled "artifact-exception" when its log matches
     * the regex, for example "ArtifactTransferException: Could not transfer artifact". Build
     * results, logs and artifacts expire after 95 days, keeping 95 builds.
     */
    private AllOtherPluginsConfiguration otherPluginConfiguration() {
        return new AllOtherPluginsConfiguration().configuration(new MapBuilder()
                .put("custom", new MapBuilder()
                        .put("com.atlassian.bamboo.plugin.hungbuildkiller", new MapBuilder()
                                .put("stopped.enabled", "true")
                                .put("add_comment_when_hung.enabled", "true")
                                .build())
                        .put("auto", new MapBuilder()
                                .put("label", "artifact-exception")
                                .put("regex",
                                        "\\s*(ArtifactTransferException|ArtifactResolutionException): Could not transfer artifact\\s*")
                                .build())
                        .put("buildExpiryConfig", new MapBuilder()
                                .put("period", "days")
                                .put("expiryTypeBuildLog", "true")
                                .put("enabled", "true")
                                .put("expiryTypeArtifact", "true")
                                .put("duration", "95")
                                .put("expiryTypeResult", "true")
                                .put("buildsToKeep", "95")
                                .build())
                        .build()
                )
                .build()
        );
    }
    /**
     * Builds the plan and prints whatever publishing it to SERVER_SYD returns, so running this
     * needs access to that server.
     */
    public static void main(final String... argv) {
        final Plan plan = new BitbucketK8sPlanSPec().plan();
        System.out.println(BambooServers.SERVER_SYD.publish(plan));
    }
}
