/*
 * Boots the Spring application, scanning the whole com.zw package tree for beans and Feign
 * clients. It also registers MyBatis mappers from the dao package and enables @Scheduled methods.
 */
package com.zw.eureka809;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication(scanBasePackages = "com.zw")
@EnableFeignClients(basePackages = "com.zw")
@MapperScan("com.zw.eureka809.dao")
@EnableScheduling
public class Eureka809Application {

    public static void main(String[] args) {
        SpringApplication.run(Eureka809Application.class, args);
    }
}
