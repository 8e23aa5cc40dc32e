/*
 * MyBatis mapper over t809_platform. It reads platform rows with optional id and server status
 * filters; when only the status is given, the where tag drops the leading AND. Each update touches
 * status columns of one row by id and returns the affected row count, which is 0 for an unknown
 * id.
 */
package com.zw.eureka809.dao;

import com.zw.common.domain.t809.T809PlatformParam;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 809平台设置(t809_platform)
 */
@Mapper
public interface T809SettingDao {

    /** 参数为null时不作为条件 */
    @Select("<script>SELECT * FROM t809_platform <where>"
            + "<if test='id != null'>id = #{id}</if>"
            + "<if test='serverStatus != null'> AND server_status = #{serverStatus}</if>"
            + "</where></script>")
    List<T809PlatformParam> getPlatFrom(@Param("id") String id, @Param("serverStatus") Integer serverStatus);

    /**
     * Sets only server_status; the main, main client and branch statuses stay as they are.
     */
    @Update("UPDATE t809_platform SET server_status = 1 WHERE id = #{id}")
    int updateOpenService(@Param("id") String id);

    /**
     * Resets all four status columns to 0 in one statement, which also marks the service closed.
     */
    @Update("UPDATE t809_platform SET main_status = 0, main_client = 0, branch_status = 0, server_status = 0 WHERE id = #{id}")
    int updateAllStatus(@Param("id") String id);

    @Update("UPDATE t809_platform SET main_status = #{status} WHERE id = #{id}")
    int updateMainStatus(@Param("id") String id, @Param("status") Integer status);

    /**
     * Takes a primitive int, so a null status cannot be passed here, unlike the other updates.
     */
    @Update("UPDATE t809_platform SET main_client = #{status} WHERE id = #{id}")
    int updateMainClientStatus(@Param("id") String id, @Param("status") int status);

    @Update("UPDATE t809_platform SET branch_status = #{status} WHERE id = #{id}")
    int updateBranchStatus(@Param("id") String id, @Param("status") Integer status);
}
