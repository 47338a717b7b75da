package app.dratelor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * JSON 转换适配器工厂注册表
 * 按优先级顺序排列，负责将 JSON 值转换为 Java 对象
 */
public final class JsonUtils {

    /**
     * Order decides the result. The first factory that accepts the raw type and returns non-null
     * wins, and anything added later runs after ConverterReflect.
     */
    public static List< TypeAdapterFactory > adapters = new ArrayList<>();
    static {
        adapters.add(new ConverterNull());
        adapters.add(new ConverterString());
        adapters.add(new ConverterNumber());
        adapters.add(new ConverterBoolean());
        adapters.add(new ConverterMap());
        adapters.add(new ConverterList());
        adapters.add(new ConverterMapToCls());
        adapters.add(new ConverterReflect());
    }

    /**
     * 将 JSON 值转换为目标 Java 对象
     *
     * @param value JSON 值（可为 null、标量、Map 或 List）
     * @param type  目标 Java 类型
     * @return 转换后的 Java 对象
     */
    public final static <T> T convert(Object value, Type type) {
        for (TypeAdapterFactory adapter : adapters) {
            if (!adapter.canHandle(TypeKey.rawType(type))) continue;
            Object object = adapter.read(value, type);
            // A null result passes to the next factory. If every factory returns null, the method
            // returns null.
            if (object != null) return (T) object;
        }
        return null;
    }

    /**
     * 解析 JSON 字符串为目标 Java 对象
     *
     * @param json JSON 字符串（object 或 array 格式）
     * @param type 目标 Java 类型
     * @return 解析结果
     */
    public final static Object parse(String json, Type type) {
        // Null or empty input returns null without consulting any adapter.
        if (json == null || json.length() == 0) return null;
        Object value = null;
        String formatted = json.trim();
        // Only bracket- or brace-delimited text is parsed. Anything else, such as "42", reaches
        // convert as the trimmed raw string.
        if (formatted.startsWith("[") && formatted.endsWith("]")) {
            value = new org.json.alipay.a(formatted);
        }
        else if (formatted.startsWith("{") && formatted.endsWith("}")) {
            value = new org.json.alipay.b(formatted);
        } else {
        	return convert(formatted, type);
        }
        return convert(value, type);
    }
}
