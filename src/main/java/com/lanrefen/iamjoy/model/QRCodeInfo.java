/*
 * Holds what a group's QR code encodes: a version, a data type and a nested payload with the
 * group's name and id. The setters let the object be built and turned into JSON for the code.
 * After parsing a scanned code, only the payload's getters are needed to read the group back.
 */
package com.lanrefen.iamjoy.model;

/**
 * Content of a group's QR code: {"version","dataType","data":{"content","groupId"}}.
 */
public class QRCodeInfo {

    /**
     * version and dataType have setters but no getters, so they are only written when building the
     * code and are never read back through this class.
     */
    private String version;
    private String dataType;
    private QRCodeData data;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public QRCodeData getData() {
        return data;
    }

    public void setData(QRCodeData data) {
        this.data = data;
    }

    /**
     * content is the group name.
     */
    public static class QRCodeData {
        private String content;
        private String groupId;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }
    }
}
