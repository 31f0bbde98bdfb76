/*
 * Describes one experiment within a flow, keyed by language and platform, with its page
 * configurations.
 */
package com.ralritec.core.models.experiment

data class ExperimentConfig(val flowId: Int,
                            val experimentId: Int,
                            val experimentName: String,
                            val language: String,
                            val platform: String,
                            val pages: List<PageConfig>)
