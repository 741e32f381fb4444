/*
 * Names the push-related requests the app can act on.
 */
package app.push;

public enum PushAction {
    GET_PUSH_STATE,
    ENABLE_NOTIFICATIONS,
    DISABLE_NOTIFICATIONS,
    REFRESH_PUSH_TOKEN
}
