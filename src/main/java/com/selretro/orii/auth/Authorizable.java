package com.selretro.orii.auth;

/**
 * Marks a screen that needs a signed-in user; such a screen checks the session and goes back to
 * LoginActivity when it is gone.
 */
public interface Authorizable {
}
