/*
 * Pretty-prints a JSON string in one character scan. After each '{', '[' or ',' it starts a new
 * line, and before each '}' or ']' it breaks the line and drops one indentation level. Indentation
 * is six spaces per level, built by getHierarchyStr.
 */
package com.teltatra.sdk.allin.comp.tools_mock.common;

public class JsonUtil {

    /**
     * Example: {"a":1} becomes "{", a newline, six spaces plus "a":1, a newline, then "}". A null
     * input returns an empty string.
     */
    public static String jsonFormat(String jsonStr) {
        if (jsonStr == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int hierarchyLevel = 0;
        for (int i = 0; i < jsonStr.length(); i++) {
            char c = jsonStr.charAt(i);
            // Indent is added lazily, when the character after a newline arrives. sb is never
            // empty here, because hierarchyLevel only becomes positive after a bracket has been
            // appended.
            if (hierarchyLevel > 0 && '\n' == sb.charAt(sb.length() - 1)) {// 遇到换行判断是否需要缩进
                // 添加层级缩进空格
                sb.append(getHierarchyStr(hierarchyLevel));
            }
            switch (c) {
                case '{':
                case '[':
                    sb.append(c).append("\n"); // 如果字符是'{'或'['，换行缩进
                    hierarchyLevel++; // 增加层级
                    break;
                case ',':
                    sb.append(c).append("\n"); // 如果字符是','，换行
                    break;
                case '}':
                case ']':
                    // The lazy indent above ran before this newline existed, so the closing
                    // bracket's indent, one level shallower, is appended here directly.
                    sb.append("\n"); // 如果字符是'}'或']'，换行
                    hierarchyLevel--; // 减少层级
                    sb.append(getHierarchyStr(hierarchyLevel)); // 添加层级缩进空格
                    sb.append(c);
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    // 每一层级6个空格
    public static String getHierarchyStr(int hierarchyLevel) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hierarchyLevel; i++) {
            sb.append("      ");
        }
        return sb.toString();
    }
}
