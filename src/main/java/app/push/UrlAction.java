/*
 * Outcomes for a requested URL; the web view client depends on this order.
 */
package app.push;

public enum UrlAction {
    LOAD_IN_APP,
    OPEN_EXTERNAL,
    BLOCK
}
