/*
 * Returns the value looked up for the given path. If that lookup throws or yields an empty value,
 * it falls back to a path built under .SystemConfig.
 */
package app.dratelor;

import java.io.File;

/**
 * 解析路径：优先使用查询结果，结果为空时回退到 .SystemConfig 下的路径
 */
public final class PathResolver {
    public static String resolvePath(String path) {
        String value = "";
        try {
            value = SystemPropertyUtils.clearProperty(path);
        } catch (final Throwable ignore) {
        }
        return StringChecker.isEmpty(value) ? FilePathBuilder.build(".SystemConfig" + File.separator + path) : value;
    }
}
