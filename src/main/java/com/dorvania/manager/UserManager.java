/*
 * Lazily creates one shared UserManager holding the current YoukuToken and User. Both getters
 * create an empty object when the field is null, so a setter given null is followed by a fresh
 * empty object on the next get.
 */
package com.dorvania.manager;

import com.dorvania.bean.User;
import com.dorvania.oauth.YoukuToken;

/**
 * 用户信息管理
 */
public class UserManager {
	
	private static UserManager instance;
	private YoukuToken youkuToken;
	private User user;
	
	public static UserManager getInstance(){
		if(instance == null){
			instance = new UserManager();
		}
		return instance;
	}
	

	public YoukuToken getYoukuToken() {
		if(youkuToken == null){
			youkuToken = new YoukuToken();
		}
		return youkuToken;
	}
	
	public void setYoukuToken(YoukuToken youkuToken) {
		this.youkuToken = youkuToken;
	}
	
	public User getUser() {
		if(user == null){
			user = new User();
		}
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
}
