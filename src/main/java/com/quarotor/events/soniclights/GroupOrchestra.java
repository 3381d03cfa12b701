/*
 * Mutable holder pairing a list of code strings with a date and an effect duration. The fields are
 * public and also reachable through getters and setters, which share the list reference rather
 * than copying it.
 */
package com.quarotor.events.soniclights;

import java.util.ArrayList;
import java.util.Date;

public class GroupOrchestra {
  
  public ArrayList<String> code;  
  public Date date;
  public float effectDuration;
  
  public ArrayList<String> getCode(){
    return code;
  }
  
  public void setCode(ArrayList<String> code){
    this.code = code;
  }

  public float getEffectDuration() {
    return effectDuration;
  }

  public void setEffectDuration(float effectDuration) {
    this.effectDuration = effectDuration;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

}
