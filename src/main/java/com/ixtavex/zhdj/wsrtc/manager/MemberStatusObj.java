/*
 * Holds the message as three levels of nested static beans, each with a plain getter and setter
 * per field, so it can be filled and read by property name. Nothing is validated: unset objects,
 * strings and lists stay null, and unset ints read 0.
 */
package com.ixtavex.zhdj.wsrtc.manager;

import java.util.List;

/**
 * A member-status signalling message: content.command, content.data{type, masterUserId,
 * users[userId, web_status]}.
 */
public class MemberStatusObj {
    private ContentBean content;

    public ContentBean getContent() {
        return content;
    }

    public void setContent(ContentBean content) {
        this.content = content;
    }

    public static class ContentBean {
        private String command;
        private DataBean data;

        public String getCommand() {
            return command;
        }

        public void setCommand(String command) {
            this.command = command;
        }

        public DataBean getData() {
            return data;
        }

        public void setData(DataBean data) {
            this.data = data;
        }

        public static class DataBean {
            private int type;
            private String masterUserId;
            /**
             * getUsers returns the stored list itself, so changes made through it change this
             * object.
             */
            private List<UsersBean> users;

            public int getType() {
                return type;
            }

            public void setType(int type) {
                this.type = type;
            }

            public String getMasterUserId() {
                return masterUserId;
            }

            public void setMasterUserId(String masterUserId) {
                this.masterUserId = masterUserId;
            }

            public List<UsersBean> getUsers() {
                return users;
            }

            public void setUsers(List<UsersBean> users) {
                this.users = users;
            }

            public static class UsersBean {
                private String userId;
                /**
                 * The accessors keep the underscore, getWeb_status and setWeb_status, so the bean
                 * property name is web_status, the same as the field.
                 */
                private int web_status;

                public String getUserId() {
                    return userId;
                }

                public void setUserId(String userId) {
                    this.userId = userId;
                }

                public int getWeb_status() {
                    return web_status;
                }

                public void setWeb_status(int web_status) {
                    this.web_status = web_status;
                }
            }
        }
    }
}
