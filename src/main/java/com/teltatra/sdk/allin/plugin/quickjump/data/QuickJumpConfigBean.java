/*
 * Plain data holders for a jump-configuration response. The response has a result code, an error
 * message and a list of jump items, and each item carries one main detail plus further rule
 * details. Several getters return non-null defaults in place of stored nulls, so callers can
 * iterate or read fields without checks. The detail class is Parcelable: it writes and reads its
 * six fields in one fixed order, and it derives the reminder-hiding and daily-limit decisions from
 * its integer flags.
 */
package com.teltatra.sdk.allin.plugin.quickjump.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltatra.sdk.allin.base.allinbase.utils.res.ResUtil;

import java.util.ArrayList;
import java.util.List;

public class QuickJumpConfigBean {

    private String error_msg;
    private List<GameJumpItemBean> game_jump_conf;
    private int result;

    /**
     * A null field yields a new empty list that is not stored, so adding to it leaves the bean
     * unchanged; getJump_rules, by contrast, keeps its default.
     */
    public List<GameJumpItemBean> getGameJumpConfWrapper(){
        return game_jump_conf == null ? new ArrayList<>() : game_jump_conf;
    }

    public String getError_msg() {
        return error_msg;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public List<GameJumpItemBean> getGame_jump_conf() {
        return game_jump_conf;
    }

    public void setGame_jump_conf(List<GameJumpItemBean> game_jump_conf) {
        this.game_jump_conf = game_jump_conf;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Only result 1 counts as success; any other value, including 0 when the field was never set,
     * is a failure.
     */
    public boolean isSuccess() {
        return result == 1;
    }

    public static class GameJumpItemBean {
        /**
         * 提示名称
         */
        private String conf_name;

        /**
         * 该次跳转请求key
         */
        private String conf_key;

        /**
         * 跳转唤起规则
         */
        private int function_type;

        /**
         * 跳转详细信息
         */
        private JumpDetailBean jump_detail;

        /**
         * 更多可以跳转的信息
         * 内容同jump_detail字段
         */
        private List<JumpDetailBean> jump_rules;

        public String getConf_name() {
            return conf_name;
        }

        public void setConf_name(String conf_name) {
            this.conf_name = conf_name;
        }

        public String getConf_key() {
            return conf_key;
        }

        public void setConf_key(String conf_key) {
            this.conf_key = conf_key;
        }

        public int getFunction_type() {
            return function_type;
        }

        public void setFunction_type(int function_type) {
            this.function_type = function_type;
        }

        /**
         * A missing detail yields a fresh default JumpDetailBean on each call (pop_show 1, other
         * fields zero or null). It is not stored, so setter calls on it are lost.
         */
        public JumpDetailBean getJump_detail() {
            return jump_detail == null ? new JumpDetailBean() : jump_detail;
        }

        public void setJump_detail(JumpDetailBean jump_detail) {
            this.jump_detail = jump_detail;
        }

        /**
         * Stores the empty list on first use, so callers get the bean's own list and later
         * additions stick.
         */
        public List<JumpDetailBean> getJump_rules() {
            if (jump_rules == null) {
                jump_rules = new ArrayList<>();
            }
            return jump_rules;
        }

        public void setJump_rules(List<JumpDetailBean> jump_rules) {
            this.jump_rules = jump_rules;
        }

        @Override
        public String toString() {
            // Goes through getJump_detail, so a null detail prints as a default bean rather than
            // "null".
            return "GameJumpItemBean{" +
                    "conf_name='" + conf_name + '\'' +
                    ", conf_key='" + conf_key + '\'' +
                    ", function_type=" + function_type +
                    ", jump_detail=" + getJump_detail().toString() +
                    '}';
        }

        public static class JumpDetailBean implements Parcelable {
            /**
             * 跳转类型
             */
            private int jump_type;

            /**
             * 跳转项key
             */
            private String jump_link;

            /**
             * 图片链接
             */
            private String image_link;

            /**
             * 跳转项名称
             */
            private String jump_rule_name;

            /**
             * 是否展示不再提醒
             * 0：不展示
             * 1：当天不再提醒
             * 2：本周不再提醒
             */
            private int pop_show = 1;

            /**
             * 限制当天曝光次数，默认不限制
             */
            private int jump_times_per_day;

            /**
             * Keeps the field defaults, so pop_show starts at 1 rather than 0.
             */
            public JumpDetailBean() {
            }

            /**
             * Parcel values are read by position, so this read order must match writeToParcel
             * exactly; a new field has to be added at the same place in both.
             */
            protected JumpDetailBean(Parcel in) {
                jump_type = in.readInt();
                jump_link = in.readString();
                image_link = in.readString();
                jump_rule_name = in.readString();
                pop_show = in.readInt();
                jump_times_per_day = in.readInt();
            }

            public int getJump_type() {
                return jump_type;
            }

            public void setJump_type(int jump_type) {
                this.jump_type = jump_type;
            }

            public String getJump_link() {
                return jump_link;
            }

            public void setJump_link(String jump_link) {
                this.jump_link = jump_link;
            }

            public String getImage_link() {
                return image_link;
            }

            public void setImage_link(String image_link) {
                this.image_link = image_link;
            }

            public String getJump_rule_name() {
                return jump_rule_name;
            }

            public void setJump_rule_name(String jump_rule_name) {
                this.jump_rule_name = jump_rule_name;
            }

            public int getPop_show() {
                return pop_show;
            }

            public void setPop_show(int pop_show) {
                this.pop_show = pop_show;
            }

            /**
             * True for any non-zero pop_show: 1, 2 and any unknown non-zero value all give true,
             * and only 0 gives false.
             */
            public boolean isHiddenPopShow() {
                return pop_show != 0;
            }

            public boolean isTodayPopShow() {
                return pop_show == 1;
            }

            public boolean isWeekPopShow() {
                return pop_show == 2;
            }

            /**
             * Looks up the string resource id by name through ResUtil, then loads the text.
             * pop_show 1 gives the today hint, 2 the week hint, and any other value an empty
             * string. An unknown value such as 3 therefore passes isHiddenPopShow yet has no text.
             */
            public String getPopShowText(Context context) {
                if (isTodayPopShow()) {
                    return context.getString(ResUtil.getString(context, "allin_teltatra_quick_jump_check_today_hint"));
                } else if (isWeekPopShow()) {
                    return context.getString(ResUtil.getString(context, "allin_teltatra_quick_jump_check_week_hint"));
                } else {
                    return "";
                }
            }

            public int getJump_count() {
                return jump_times_per_day;
            }

            /**
             * Only counts above zero impose a cap, so the default 0 or any negative value means no
             * daily limit.
             */
            public boolean isExposureLimit() {
                return jump_times_per_day > 0;
            }

            @Override
            public String toString() {
                return "JumpDetailBean{" +
                        "jump_type=" + jump_type +
                        ", jump_link='" + jump_link + '\'' +
                        ", image_link='" + image_link + '\'' +
                        ", jump_rule_name='" + jump_rule_name + '\'' +
                        ", pop_show='" + pop_show + '\'' +
                        '}';
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {
                parcel.writeInt(jump_type);
                parcel.writeString(jump_link);
                parcel.writeString(image_link);
                parcel.writeString(jump_rule_name);
                parcel.writeInt(pop_show);
                parcel.writeInt(jump_times_per_day);
            }

            @Override
            public int describeContents() {
                // Returns 0 because the parcel carries no file descriptors.
                return 0;
            }

            /**
             * The Android framework finds this field by the name CREATOR to rebuild instances from
             * a Parcel, so it has to stay public static final.
             */
            public static final Creator<JumpDetailBean> CREATOR = new Creator<JumpDetailBean>() {
                @Override
                public JumpDetailBean createFromParcel(Parcel in) {
                    return new JumpDetailBean(in);
                }

                @Override
                public JumpDetailBean[] newArray(int size) {
                    return new JumpDetailBean[size];
                }
            };
        }
    }
}
