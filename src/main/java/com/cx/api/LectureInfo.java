/*
 * Mutable holder for one lecture's title, time, place, speaker, speaker details, description and
 * tag. Each getter returns exactly what its setter last stored, and null before that.
 */
package com.cx.api;

public class LectureInfo {
  
	private String title;
	private String ltime;
	private String lectureLoca;
	private String author;
	/**
	 * Backs getAuthorInfo and setAuthorInfo.
	 */
	private String authoerinfo;
	private String lectureDetails;
	private String lectureTag;
	
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String lecture) {
		this.title = lecture;
	}
    
	public String getLectureTime() {
		return this.ltime;
	}

	public void setLectureTime(String time) {
		this.ltime = time;
	}
    
	public String getLectureLoca() {
		return this.lectureLoca;
	}

	public void setLectureLoca(String loca) {
		this.lectureLoca = loca;
	}
    
	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String name) {
		this.author = name;
	}
	
	public String getAuthorInfo() {
		return this.authoerinfo;
	}

	public void setAuthorInfo(String info) {
		this.authoerinfo = info;
	}

	public String getLectureDetails() {
		return this.lectureDetails;
	}

	public void setLectureDetails(String text) {
		this.lectureDetails = text;
	}

   public String getLectureTag() {
		return this.lectureTag;
	}

	public void setLectureTag(String tag) {
		this.lectureTag = tag;
	}

	
}
