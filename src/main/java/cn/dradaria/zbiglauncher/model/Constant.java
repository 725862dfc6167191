/*
 * A static array of twelve web page URLs. Neither the array nor its field is final, so any code
 * can replace it or change its entries.
 */
package cn.dradaria.zbiglauncher.model;

public class Constant {
    public static String[] intentURL = new String[] {
            "http://www.baidu.com",
            "http://www.sina.com.cn",
            "http://www.google.com",
            "http://www.china.com",
            "http://www.sohu.com",
            "http://www.xinhuanet.com",
            "http://www.people.com.cn",
            "http://www.ifeng.com.cn",
            "http://www.huanqiu.com",
            "http://www.cctv.com",
            "http://www.163.com",
            "http://www.qq.com",
    };

}
