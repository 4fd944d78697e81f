package br.com.ralratro.tv

/** O servidor respondeu 401: o token desta TV não vale mais. */
class UnauthorizedException : Exception("não autorizado")

/** Resposta HTTP de erro (fora o 401), com a mensagem do servidor quando houver. */
class HttpException(val code: Int, message: String) : Exception(message)
