// Stand-in of the Bukkit API (org.bukkit.ChatColor): the colour codes that VeloBridge uses.
package org.bukkit;

public enum ChatColor {
    DARK_GRAY('8'), GRAY('7'), RED('c'), GREEN('a'), AQUA('b'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }

    /** The text without its colour and format codes. */
    public static String stripColor(String text) {
        return text == null ? null : text.replaceAll("(?i)\u00a7[0-9a-fk-or]", "");
    }
}
