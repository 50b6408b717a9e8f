/*
 * Exception that carries a status number and a code string, using the code as its message.
 */
package dev.campus.hub.data

class ApiFailure(val status: Int, val code: String) : Exception(code)
