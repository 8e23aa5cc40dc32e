/*
 * Attachment list answer: an info id, a server type, a file count and the file entries. The count
 * and the list are separate fields.
 */
package com.zw.common.domain.t809.body.module;

import java.util.List;

import lombok.Data;

/**
 * 报警附件列表(0x1404/0x1421)
 */
@Data
public class WarnMsgFilelistAck {
    private String infoId;
    private Integer serverType;
    private Integer fileCount;
    private List<WarnMsgFileInfo> fileInfos;
}
