/*
 * Lists three URL outcomes: allow internally, open externally, or block.
 */
package app.download;

public enum UrlPolicy {
    ALLOW_INTERNAL,
    OPEN_EXTERNAL,
    BLOCK
}
