package tv.vhx.controllers

/** The signed-in user's lists were asked for while no one is signed in. */
class UserNotAuthenticatedException : IllegalStateException("No user is signed in")

/** The account may not be deleted from the app. */
class ProtectedAccountException : IllegalStateException("This account is protected and can't be deleted")
