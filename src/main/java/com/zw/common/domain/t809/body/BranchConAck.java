package com.zw.common.domain.t809.body;

import com.zw.common.domain.t809.T809MsgBody;

import lombok.Data;

/**
 * 从链路连接应答(0x9002)：RESULT 0成功 1校验码错误 2资源紧张 3其他
 */
@Data
public class BranchConAck extends T809MsgBody {
    private Integer result;
}
