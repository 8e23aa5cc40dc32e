/*
 * Builds a two-way lookup of vehicle color codes for each protocol type when the class loads, then
 * answers conversions from it. initColor reads a JSON file from a working-directory path and, if
 * that gives nothing, the copy on the classpath. Each JSON key is a protocol type whose value is a
 * list of "a_b" strings, and each string is stored twice in one shared concurrent map, once for
 * each direction. Both conversion methods build the same key form and return the input color
 * unchanged when no entry exists.
 */
package com.zw.eureka809.cache;

import cn.hutool.core.io.resource.ClassPathResource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 车辆颜色工具类
 */
@SuppressWarnings("unchecked")
public class VehicleColorUtil {

    private static Logger log = LoggerFactory.getLogger(VehicleColorUtil.class);

    /** 车辆颜色缓存; 可用来判断key是否存在 **/
    private final static Map<String, Integer> VEHICLE_COLOR_CACHE = new ConcurrentHashMap<>();

    /**
     * 配置文件路径
     */
    private static String FILE_PATH = "./home/template/vehicle_colors.json";

    static {
        // Runs once at class load, so lookups work without an explicit call; initColor can be
        // called again later to reload.
        initColor();
    }

    /**
     * 初始化过程，以json文件中的数据为初始化源码为准
     */
    public static void initColor() {
        JSONObject vehicleColors = jsonRead(FILE_PATH);
        // A missing file (jsonRead returns null), content that fails to read or parse, or an empty
        // object all fall back to the classpath defaults.
        if (CollectionUtils.isEmpty(vehicleColors)) {
            vehicleColors = getDefaultData();
        }

        if (!CollectionUtils.isEmpty(vehicleColors)) {
            final JSONObject finalVehicleColors = vehicleColors;
            // The cache is cleared only when there is data to refill it, so a reload that finds
            // nothing keeps the old entries.
            VEHICLE_COLOR_CACHE.clear();
            finalVehicleColors.keySet().stream().forEach(protype -> {
                List<String> clolrs = (List<String>)finalVehicleColors.get(protype);
                clolrs.stream().forEach(colorStr -> {
                    // Example: protocol "1" with entry "2_5" stores "1_toPlat_2" → 5 and
                    // "1_to809_5" → 2; if two entries share a value, the later one overwrites the
                    // earlier.
                    String[] colorStrs = colorStr.split("_");
                    VEHICLE_COLOR_CACHE.put(protype + "_toPlat_" + colorStrs[0], Integer.valueOf(colorStrs[1]));
                    VEHICLE_COLOR_CACHE.put(protype + "_to809_" + colorStrs[1], Integer.valueOf(colorStrs[0]));
                });
            });
        }
    }

    /**
     * 国标车辆颜色转平台车辆颜色
     *
     * @param color
     * @return
     */
    public static int t809ColorToPlatColor(int protocolType, int color) {
        // Example: protocolType 1 and color 2 look up "1_toPlat_2"; a color with no entry comes
        // back as given.
        return VEHICLE_COLOR_CACHE.getOrDefault(protocolType + "_toPlat_" + color, color);
    }

    /**
     * 平台车辆颜色转国标车辆颜色
     *
     * @param color
     * @return
     */
    public static int platColorToT809Color(int protocolType, int color) {
        return VEHICLE_COLOR_CACHE.getOrDefault(protocolType + "_to809_" + color, color);
    }

    /**
     * 读取json文件
     *
     * @param filePath 文件路径
     * @return json数据
     */
    private static JSONObject jsonRead(String filePath) {
        try {
            // Only a missing file is caught here; readJsonFile closes the scanner and turns any
            // read or parse error into null.
            return readJsonFile(new Scanner(new File(filePath), "utf-8"));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /** 获取系统、模块中的默认数据 **/
    private static JSONObject getDefaultData() {
        ClassPathResource classPathResource = new ClassPathResource("template/vehicle_colors.json");
        return readJsonFile(new Scanner(classPathResource.getStream(), "utf-8"));
    }

    /**
     * 读取json字符串
     *
     * @param scanner 扫描文件
     * @return 扫描获得的json
     */
    private static JSONObject readJsonFile(Scanner scanner) {
        // Lines are joined with no separator before parsing, and any exception leaves the result
        // null while the finally block still closes the scanner.
        JSONObject vehicleColors = null;
        StringBuilder buffer = new StringBuilder();
        try {
            while (scanner.hasNextLine()) {
                buffer.append(scanner.nextLine());
            }
            vehicleColors = JSON.parseObject(buffer.toString());
        } catch (Exception e) {
            // 解析失败时返回null
        } finally {
            if (Objects.nonNull(scanner)) {
                scanner.close();
            }
        }
        return vehicleColors;
    }
}
