/*
 * Gathers what every dev-loop plan spec builds from: a fixed project, plan names and keys derived
 * from a product, an owner plugin setting and the list of cluster strategies.
 * getK8sDeploymentStrategies returns the enum constants in declaration order. getK8sDeployJobs and
 * mergeVariables both walk whatever list they are given, so passing them the same list keeps jobs
 * and cluster variables in step. Release names carry the build number through a Bamboo placeholder
 * that is resolved only when the build runs.
 */
package com.atlassian.k8s.ci;

import com.atlassian.bamboo.specs.api.builders.BambooKey;
import com.atlassian.bamboo.specs.api.builders.Variable;
import com.atlassian.bamboo.specs.api.builders.plan.Job;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.AllOtherPluginsConfiguration;
import com.atlassian.bamboo.specs.api.builders.plan.configuration.PluginConfiguration;
import com.atlassian.bamboo.specs.api.builders.project.Project;
import com.atlassian.bamboo.specs.util.MapBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * What the Kubernetes dev-loop plans share: their project, names, owner and deployment strategies.
 */
public final class K8sDevLoopVars {
    /**
     * A single shared configuration whose map holds one entry, "owner"; every plan that attaches
     * it reports the same owner.
     */
    public static final PluginConfiguration OWNER = new AllOtherPluginsConfiguration()
            .configuration(new MapBuilder<String, Object>().put("owner", "k8s-ci-team").build());

    private K8sDevLoopVars() {
    }

    public static Project project() {
        return new Project().key(new BambooKey("K8S")).name("Kubernetes Dev Loop");
    }

    /**
     * For example, "Bitbucket" gives "Bitbucket on Kubernetes", the plan name the spec test
     * expects.
     */
    public static String name(final String product) {
        return product + " on Kubernetes";
    }

    /**
     * For example, "BBS" gives "BBSK8S", which is published under the project key as K8S-BBSK8S.
     */
    public static String key(final String productKey) {
        return productKey + "K8S";
    }

    public static List<K8sDeploymentStrategy> getK8sDeploymentStrategies() {
        // values() returns a new array each call, so the returned fixed-size list cannot change
        // the enum, and its order is EKS_SYDNEY then EKS_OREGON.
        return Arrays.asList(K8sDeploymentStrategy.values());
    }

    /**
     * One job per strategy, in order.
     */
    public static Job[] getK8sDeployJobs(final List<K8sDeploymentStrategy> strategies,
                                         final Function<K8sDeploymentStrategy, Job> jobFactory) {
        // An empty list gives an empty array, and the jobs keep the list's order.
        return strategies.stream().map(jobFactory).toArray(Job[]::new);
    }

    /**
     * Each strategy's variables, then those given.
     */
    public static Variable[] mergeVariables(final List<K8sDeploymentStrategy> strategies,
                                            final Variable... variables) {
        // Nothing is removed. The strategies' names cannot clash with each other because each
        // embeds its own lower-cased job key, but a given variable with the same name would appear
        // twice.
        return Stream.concat(strategies.stream().flatMap(strategy -> Stream.of(strategy.getVariables())),
                Stream.of(variables)).toArray(Variable[]::new);
    }

    public static Job newDeployAndTestJob(final K8sDeploymentStrategy strategy) {
        // The job key is the strategy's own key, such as EKSSYD, so each strategy's job needs a
        // distinct key.
        return new Job("Deploy and test on " + strategy.getJobName(), new BambooKey(strategy.getJobKey()));
    }

    /**
     * Builds of a plan run in parallel on the same clusters, so each Helm release is prefixed with
     * its build number.
     */
    public static String releasePrefix() {
        // The placeholder is a literal in Java; the build server substitutes it, giving for
        // example "ci42" in build 42.
        return "ci${bamboo.buildNumber}";
    }
}
