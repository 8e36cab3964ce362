/*
 * Carries one exam-date entry (title, kaoqi, starttime) as strings. parseJson makes a new Gson per
 * call and passes it, the JSON text and ExamDate.class to a wrapper's fromJson, then casts the
 * result. The fields are filled when the JSON keys match the field names.
 */
package cn.selvenor.domain;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.io.Serializable;

public class ExamDate implements Serializable {

    private String title;
    private String kaoqi;
    private String starttime;

    public static ExamDate parseJson(String json) {
        Gson gson = new Gson();
        ExamDate examDate = (ExamDate) NBSGsonInstrumentation.fromJson(gson, json, ExamDate.class);
        return examDate;
    }

    public String getKaoqi() {
        return kaoqi;
    }

    public void setKaoqi(String kaoqi) {
        this.kaoqi = kaoqi;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStarttime() {
        return starttime;
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

}
