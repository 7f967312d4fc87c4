package com.atlassian.k8s.ci;

import com.atlassian.bamboo.specs.api.builders.Variable;
import com.atlassian.bamboo.specs.builders.task.ScriptTask;

import static java.lang.String.format;

/**
 * A Kubernetes cluster that the plan deploys to and tests on, with the AWS role that reaches it.
 */
public enum K8sDeploymentStrategy {
    EKS_SYDNEY("EKS Sydney", "EKSSYD", "arn:aws:iam::000000000000:role/k8s-ci",
            "k8s-ci-syd", "ap-southeast-2"),
    EKS_OREGON("EKS Oregon", "EKSOR", "arn:aws:iam::111111111111:role/k8s-ci",
            "k8s-ci-or", "us-west-2");

    private final String jobName;
    private final String jobKey;
    private final String awsRole;
    private final String clusterName;
    private final String region;

    K8sDeploymentStrategy(final String jobName, final String jobKey, final String awsRole,
                          final String clusterName, final String region) {
        this.jobName = jobName;
        this.jobKey = jobKey;
        this.awsRole = awsRole;
        this.clusterName = clusterName;
        this.region = region;
    }

    public String getJobName() {
        return jobName;
    }

    public String getJobKey() {
        return jobKey;
    }

    public String getAwsRole() {
        return awsRole;
    }

    /**
     * Plan variables naming this cluster and its region, under a prefix of this strategy's own.
     */
    public Variable[] getVariables() {
        return new Variable[]{
                new Variable(variable("cluster"), clusterName),
                new Variable(variable("region"), region)};
    }

    /**
     * Writes the kubeconfig for this cluster, read from the plan variables.
     */
    public ScriptTask generateKubeConfig() {
        return new ScriptTask()
                .description("Generate kubeconfig for " + jobName)
                .inlineBody(format("aws eks update-kubeconfig --name ${bamboo.%s} --region ${bamboo.%s}",
                        variable("cluster"), variable("region")));
    }

    private String variable(final String name) {
        return format("k8s.%s.%s", jobKey.toLowerCase(), name);
    }
}
