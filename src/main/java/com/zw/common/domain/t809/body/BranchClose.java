/*
 * Holds the single reason or error code that the four link close and disconnect messages share.
 */
package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 链路断开/关闭通知(0x1007、0x1008、0x9007、0x9008)：错误代码或原因代码
 */
@Data
public class BranchClose extends T809MsgBody {
    private Integer reasonCode;
}
