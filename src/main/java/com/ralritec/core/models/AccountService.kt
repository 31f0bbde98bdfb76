/*
 * Groups six string constants, each naming an external service, for use as service identifiers.
 */
package com.ralritec.core.models

object AccountService {
  const val LINKED_IN = "LinkedIn"
  const val FACEBOOK = "Facebook"
  const val GOOGLE = "Google"
  const val GITHUB = "GitHub"
  const val STACK_OVERFLOW = "StackOverflow"
  const val FREE_CODE_CAMP = "FreeCodeCamp"
}
