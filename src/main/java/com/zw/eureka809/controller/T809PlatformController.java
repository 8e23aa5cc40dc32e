/*
 * Exposes four POST endpoints under /t809/{platformId}, each passing the path's platform id
 * straight to T809Manager. They open or close the platform service and start or stop its main
 * link. No response body is returned.
 */
package com.zw.eureka809.controller;

import com.zw.eureka809.manager.T809Manager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 平台服务与主链路的开启、关闭
 */
@RestController
@RequestMapping("/t809/{platformId}")
public class T809PlatformController {

    @Autowired
    private T809Manager t809Manager;

    @PostMapping("/open")
    public void open(@PathVariable String platformId) {
        t809Manager.startT809Server(platformId);
    }

    @PostMapping("/close")
    public void close(@PathVariable String platformId) {
        t809Manager.closeT809Server(platformId);
    }

    @PostMapping("/start-main")
    public void startMain(@PathVariable String platformId) {
        t809Manager.startT809Main(platformId);
    }

    @PostMapping("/stop-main")
    public void stopMain(@PathVariable String platformId) {
        t809Manager.stopT809Main(platformId);
    }
}
