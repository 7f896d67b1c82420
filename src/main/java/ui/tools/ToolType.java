/*
 * Kinds of editing tools a tools row can report when tapped.
 */
package ui.tools;

public enum ToolType {
    ADD,
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI,
    STICKER,
    RECENT,
    BACKGROUND,
    GIF,
    AD
}
