/*
 * Holds a four-part statistics report, with one section each for stats, master, answer and
 * accuracy, all shaped alike: a total, the user's own value, a ranking value (paiming), an
 * average, and a trend list of points that pair pt with a numeric string. Values are kept as
 * strings exactly as set. Each section has one helper that walks its trend list in order and
 * parses each point's value into a float array, so callers get numbers without parsing them. Every
 * class here implements Serializable, so a whole report can be passed as one serialized object.
 */
package cn.selvenor.domain;

import java.io.Serializable;
import java.util.List;

public class Report  implements Serializable{

  /**
   * Fixed version id, so serialized reports stay readable while the class stays compatible.
   */
  private static final long serialVersionUID = 5447774567945078450L;

  private StatsBean stats;
  private MasterBean master;
  private AnswerBean answer;
  private AccuracyBean accuracy;

  public StatsBean getStats() {
    return stats;
  }

  public void setStats(StatsBean stats) {
    this.stats = stats;
  }

  public MasterBean getMaster() {
    return master;
  }

  public void setMaster(MasterBean master) {
    this.master = master;
  }

  public AnswerBean getAnswer() {
    return answer;
  }

  public void setAnswer(AnswerBean answer) {
    this.answer = answer;
  }

  public AccuracyBean getAccuracy() {
    return accuracy;
  }

  public void setAccuracy(AccuracyBean accuracy) {
    this.accuracy = accuracy;
  }

  /**
   * Section whose trend points carry a score; total, score, paiming and avgscore are returned as
   * the raw strings that were set.
   */
  public static class StatsBean implements Serializable {

    private String total;
    private String score;
    private String paiming;
    private String avgscore;
    private List<TrendBean> trend;

    public String getTotal() {
      return total;
    }

    /**
     * Builds a float array with the same length and order as trend by parsing each point's score;
     * scores "80" and "92.5" give {80.0f, 92.5f}. An empty trend gives an empty array. A null
     * trend, or a null or non-numeric score, throws, because Float.parseFloat rejects them.
     */
    public float[] getScoreArray() {
      float[] scoreArr = new float[trend.size()];
      for (int i = 0; i < trend.size(); i++) {
        scoreArr[i] = Float.parseFloat(trend.get(i).getScore());
      }
      return scoreArr;
    }

    public void setTotal(String total) {
      this.total = total;
    }

    public String getScore() {
      return score;
    }

    public void setScore(String score) {
      this.score = score;
    }

    public String getPaiming() {
      return paiming;
    }

    public void setPaiming(String paiming) {
      this.paiming = paiming;
    }

    public String getAvgscore() {
      return avgscore;
    }

    public void setAvgscore(String avgscore) {
      this.avgscore = avgscore;
    }

    public List<TrendBean> getTrend() {
      return trend;
    }

    public void setTrend(List<TrendBean> trend) {
      this.trend = trend;
    }

    /**
     * One trend point: pt paired with the score string that getScoreArray parses.
     */
    public static class TrendBean implements Serializable {

      private String pt;
      private String score;

      public String getPt() {
        return pt;
      }

      public void setPt(String pt) {
        this.pt = pt;
      }

      public String getScore() {
        return score;
      }

      public void setScore(String score) {
        this.score = score;
      }
    }
  }

  /**
   * Same layout as StatsBean, but with its own point type, TrendBeanX.
   */
  public static class MasterBean implements Serializable {

    private String total;
    private String score;
    private String paiming;
    private String avgscore;
    private List<TrendBeanX> trend;

    /**
     * Same conversion as StatsBean.getScoreArray over TrendBeanX scores: entry i is the score of
     * point i parsed as a float. The same empty, null and non-numeric cases apply.
     */
    public float[] getScoreArray() {
      float[] scoreArr = new float[trend.size()];
      for (int i = 0; i < trend.size(); i++) {
        scoreArr[i] = Float.parseFloat(trend.get(i).getScore());
      }
      return scoreArr;
    }

    public String getTotal() {
      return total;
    }

    public void setTotal(String total) {
      this.total = total;
    }

    public String getScore() {
      return score;
    }

    public void setScore(String score) {
      this.score = score;
    }

    public String getPaiming() {
      return paiming;
    }

    public void setPaiming(String paiming) {
      this.paiming = paiming;
    }

    public String getAvgscore() {
      return avgscore;
    }

    public void setAvgscore(String avgscore) {
      this.avgscore = avgscore;
    }

    public List<TrendBeanX> getTrend() {
      return trend;
    }

    public void setTrend(List<TrendBeanX> trend) {
      this.trend = trend;
    }

    /**
     * Trend point of the master section; its score must be a float string for getScoreArray.
     */
    public static class TrendBeanX implements Serializable {

      private String pt;
      private String score;

      public String getPt() {
        return pt;
      }

      public void setPt(String pt) {
        this.pt = pt;
      }

      public String getScore() {
        return score;
      }

      public void setScore(String score) {
        this.score = score;
      }
    }
  }

  /**
   * Section for answers, where answertimes and avgtimes take the place of score and avgscore and
   * the points hold times.
   */
  public static class AnswerBean implements Serializable {

    private String total;
    private String answertimes;
    private String paiming;
    private String avgtimes;
    private List<TrendBeanXX> trend;

    /**
     * Parses each point's times into a float, index by index; a trend of "3" and "5" yields {3.0f,
     * 5.0f}. A null trend or a non-numeric times value throws.
     */
    public float[] getTimesArray() {
      float[] timesArr = new float[trend.size()];
      for (int i = 0; i < trend.size(); i++) {
        timesArr[i] = Float.parseFloat(trend.get(i).getTimes());
      }
      return timesArr;
    }

    public String getTotal() {
      return total;
    }

    public void setTotal(String total) {
      this.total = total;
    }

    public String getAnswertimes() {
      return answertimes;
    }

    public void setAnswertimes(String answertimes) {
      this.answertimes = answertimes;
    }

    public String getPaiming() {
      return paiming;
    }

    public void setPaiming(String paiming) {
      this.paiming = paiming;
    }

    public String getAvgtimes() {
      return avgtimes;
    }

    public void setAvgtimes(String avgtimes) {
      this.avgtimes = avgtimes;
    }

    public List<TrendBeanXX> getTrend() {
      return trend;
    }

    public void setTrend(List<TrendBeanXX> trend) {
      this.trend = trend;
    }

    /**
     * Trend point holding pt and a times string.
     */
    public static class TrendBeanXX implements Serializable {

      private String pt;
      private String times;

      public String getPt() {
        return pt;
      }

      public void setPt(String pt) {
        this.pt = pt;
      }

      public String getTimes() {
        return times;
      }

      public void setTimes(String times) {
        this.times = times;
      }
    }
  }

  /**
   * Section for accuracy, with accuracy and avgaccuracy values and points that hold accuracy
   * strings.
   */
  public static class AccuracyBean implements Serializable {

    private String total;
    private String accuracy;
    private String paiming;
    private String avgaccuracy;
    private List<TrendBeanXXX> trend;

    public String getTotal() {
      return total;
    }

    /**
     * Parses each point's accuracy string in list order, so "66.7" becomes 66.7f. The string must
     * be a bare number, with no percent sign or other text, or Float.parseFloat throws; a null
     * trend also throws.
     */
    public float[] getArruracyArray() {
      float[] accuracyArr = new float[trend.size()];
      for (int i = 0; i < trend.size(); i++) {
        accuracyArr[i] = Float.parseFloat(trend.get(i).getAccuracy());
      }
      return accuracyArr;
    }

    public void setTotal(String total) {
      this.total = total;
    }

    public String getAccuracy() {
      return accuracy;
    }

    public void setAccuracy(String accuracy) {
      this.accuracy = accuracy;
    }

    public String getPaiming() {
      return paiming;
    }

    public void setPaiming(String paiming) {
      this.paiming = paiming;
    }

    public String getAvgaccuracy() {
      return avgaccuracy;
    }

    public void setAvgaccuracy(String avgaccuracy) {
      this.avgaccuracy = avgaccuracy;
    }

    public List<TrendBeanXXX> getTrend() {
      return trend;
    }

    public void setTrend(List<TrendBeanXXX> trend) {
      this.trend = trend;
    }

    /**
     * Trend point with pt and the accuracy string that getArruracyArray reads.
     */
    public static class TrendBeanXXX implements Serializable {

      private String pt;
      private String accuracy;

      public String getPt() {
        return pt;
      }

      public void setPt(String pt) {
        this.pt = pt;
      }

      public String getAccuracy() {
        return accuracy;
      }

      public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
      }
    }
  }
}
