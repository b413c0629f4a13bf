// Stand-in for ZBLibrary's JSON helper (obfuscated name kept), handing on to fastjson.
package zuo.biao.library.d;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class d {
    public static JSONObject c(String json) {
        return JSON.parseObject(json);
    }
}
