/*
 * Holds one error entry: a numeric code plus an optional field and message.
 */
package com.ralritec.core.models.experiment

data class ErrorResponse(val code:Int,val field:String?,val message:String?)
