/*
 * Generic wrapper pairing a list of items with a separate total count.
 */
package com.ralritec.core.web.profile

data class ListResponse<T>(
    val items: List<T>,
    val totalCount: Int
)
