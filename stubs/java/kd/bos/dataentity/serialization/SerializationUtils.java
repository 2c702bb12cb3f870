// Stand-in for the host platform type kd.bos.dataentity.serialization.SerializationUtils (the host cannot be had here).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
