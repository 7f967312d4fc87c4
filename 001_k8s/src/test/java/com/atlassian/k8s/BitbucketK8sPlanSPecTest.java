/*
 * Runs the plan spec's main once with System.out captured. The first output line is kept as the
 * publish message, and the rest is parsed as YAML into a tree that every test reads. The tests
 * check the plan's identity, stages and trigger, and that checkouts use linked repositories. They
 * also check that deploy jobs follow the strategies in order, that kubeconfig placeholders name
 * defined variables, that image versions carry the build key, and the task order inside each
 * deploy job. The expected counts scale with the strategy list: one for the build stage plus two
 * per deploy job.
 */
package com.atlassian.k8s;

import com.atlassian.k8s.ci.K8sDeploymentStrategy;
import com.atlassian.k8s.ci.K8sDevLoopVars;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Checks the plan as the stand-in server publishes it, parsed back from its YAML.
 */
public class BitbucketK8sPlanSPecTest {
    private static final List<K8sDeploymentStrategy> STRATEGIES = K8sDevLoopVars.getK8sDeploymentStrategies();
    private static String answer;
    private static JsonNode plan;

    @BeforeClass
    public static void publish() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final PrintStream stdout = System.out;
        // Autoflush is on and the encoding matches the decoding below, so the captured text is
        // complete before it is read.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            BitbucketK8sPlanSPec.main();
        } finally {
            // Restoring in finally keeps later output visible even if main throws.
            System.setOut(stdout);
        }
        answer = out.toString("UTF-8");
        // This skips the publish message. Without a newline, indexOf gives -1, so the whole text
        // would be parsed.
        plan = new ObjectMapper(new YAMLFactory()).readTree(answer.substring(answer.indexOf('\n') + 1));
    }

    @Test
    public void mainPublishesThePlanToTheSydneyServer() {
        // Passing the whole output as the failure message shows what was actually printed.
        assertTrue(answer, answer.startsWith("Published plan K8S-BBSK8S to https://ci-syd.example"));
        assertEquals("Bitbucket on Kubernetes", plan.path("name").asText());
        assertEquals("Build Docker Image", plan.at("/stages/0/name").asText());
        assertEquals("Deploy and Test", plan.at("/stages/1/name").asText());
        // PT2M is an ISO-8601 duration of two minutes.
        assertEquals("PT2M", plan.at("/triggers/0/RepositoryPollingTrigger/pollingPeriod").asText());
    }

    @Test
    public void everyCheckoutUsesALinkedRepository() {
        final Set<String> linked = new HashSet<>();
        plan.path("linkedRepositories").forEach(name -> linked.add(name.asText()));
        int checkouts = 0;
        // findValues collects every checkoutItems field at any depth, across all stages and jobs.
        for (final JsonNode checkout : plan.findValues("checkoutItems")) {
            for (final JsonNode item : checkout) {
                assertTrue(item.toString(), linked.contains(item.at("/repository/name").asText()));
                checkouts++;
            }
        }
        // With the two strategies, this expects 1 + 2 * 2 = 5 checkouts.
        assertEquals(1 + 2 * STRATEGIES.size(), checkouts);
    }

    @Test
    public void eachDeployJobTargetsItsStrategysCluster() {
        final JsonNode jobs = plan.at("/stages/1/jobs");
        assertEquals(STRATEGIES.size(), jobs.size());
        final Map<String, String> variables = variables();
        final Set<String> clusters = new HashSet<>();
        for (int i = 0; i < STRATEGIES.size(); i++) {
            final K8sDeploymentStrategy strategy = STRATEGIES.get(i);
            final JsonNode job = jobs.get(i);
            assertEquals(strategy.getJobKey(), job.path("key").asText());
            assertEquals(strategy.getAwsRole(), job.at("/pluginConfigurations/0/PerBuildContainerForJob/awsRole").asText());
            final JsonNode kubeConfig = task(job.path("tasks"), "Generate kubeconfig for " + strategy.getJobName());
            // The group captures the variable name inside each ${bamboo.…} placeholder.
            final Matcher variable = Pattern.compile("\\$\\{bamboo\\.([^}]+)}").matcher(kubeConfig.path("inlineBody").asText());
            while (variable.find()) {
                assertTrue(variable.group(1), variables.containsKey(variable.group(1)));
                // Each value is collected: the strategy's cluster name and region.
                clusters.add(variables.get(variable.group(1)));
            }
        }
        // Two strategies with two values each give 4 distinct values, so no strategy may share a
        // cluster name or region with another.
        assertEquals(2 * STRATEGIES.size(), clusters.size());
        assertEquals("master", variables.get("stash.branch"));
    }

    @Test
    public void everyImageVersionIsTheBuildKey() {
        int versions = 0;
        for (final JsonNode goal : plan.findValues("goal")) {
            final Matcher version = Pattern.compile("-DdockerImage.version=(\\S+)").matcher(goal.asText());
            while (version.find()) {
                // Every -DdockerImage.version flag must carry the plan key and build number
                // placeholders.
                assertEquals("${bamboo.planKey}-${bamboo.buildNumber}", version.group(1));
                versions++;
            }
        }
        assertEquals(1 + 2 * STRATEGIES.size(), versions);
    }

    @Test
    public void helmOverridesComeBeforeTheInstallAndLogsBeforeTheUninstall() {
        for (final JsonNode job : plan.at("/stages/1/jobs")) {
            final List<String> tasks = descriptions(job.path("tasks"));
            // Checking >= 0 first matters, because if both tasks were missing, -1 < -1 would be
            // false only by accident.
            assertTrue(tasks.toString(), tasks.indexOf("Process Helm CI config") >= 0
                    && tasks.indexOf("Process Helm CI config") < tasks.indexOf("Install Helm chart"));
            // The final tasks must be exactly these two, in this order.
            assertEquals(asList("Download pod logs", "Uninstall Helm chart"), descriptions(job.path("finalTasks")));
        }
    }

    private static Map<String, String> variables() {
        final Map<String, String> variables = new HashMap<>();
        plan.path("variables").forEach(v -> variables.put(v.path("name").asText(), v.path("value").asText()));
        return variables;
    }

    private static List<String> descriptions(final JsonNode tasks) {
        final List<String> descriptions = new ArrayList<>();
        // Each task is a single-field wrapper keyed by its type, so elements().next() takes the
        // task body.
        tasks.forEach(task -> descriptions.add(task.elements().next().path("description").asText()));
        return descriptions;
    }

    private static JsonNode task(final JsonNode tasks, final String description) {
        final int index = descriptions(tasks).indexOf(description);
        assertTrue(description, index >= 0);
        // The same unwrapping as descriptions, so the returned node is the task body.
        return tasks.get(index).elements().next();
    }
}
