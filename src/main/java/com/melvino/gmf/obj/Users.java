/*
 * Holds one user record as ten private fields, each read and written only through its own get/set
 * pair. The setters store their argument as given, with no checks, so String fields may hold null,
 * and a fresh instance has null strings and zero numbers until set.
 */
package com.melvino.gmf.obj;

public class Users {
	// 主键ID
		private int iD;
		// 手机号
		private String userName;
		private String phoneNumber;
		
		// 密码
		private String userPwd;
		// 用户昵称
		private String nickName;
		private String idCard;
		private String email;
		/**
		 * userType and changGuan are plain ints with no range kept here; readers must cope with 0,
		 * their value before any setter call.
		 */
		private int userType;
		private int changGuan;
		/**
		 * createTime is a long, so it can hold values beyond int range; it stays 0 until
		 * setcreateTime is called.
		 */
		private long createTime;

		 public int getiD()
			{
				return iD;
			}
			public void setiD(int iD1) {
				this.iD=iD1;
			}
			
			public String getuserName()
			{
				return userName;
			}
			public void setuserName(String userName1) {
				this.userName =userName1 ;
			}
			
			public String getphoneNumber()
			{
				return phoneNumber;
			}
			
			public void setphoneNumber(String phoneNumber1) {
				this.phoneNumber=phoneNumber1;
			}
			
			
			
			public String getuserPwd()
			{
				return userPwd;
			}
			
			public void setuserPwd(String userPwd1) {
				this.userPwd=userPwd1;
			}
			
			 public String getnickName()
				{
					return nickName;
				}
				public void setnickName(String nickName1) {
					this.nickName =nickName1 ;
				}
				
				public String getidCard()
				{
					return idCard;
				}
				public void setidCard(String idCard1) {
					this.idCard =idCard1 ;
				}
				
				
				
				
				public String getemail()
				{
					return email;
				}
				public void setemail(String email1) {
					this.email =email1 ;
				}
				
				
				public int getuserType() {
					return userType;
				}
				public void setuserType(int userType2) {
					this.userType =userType2;
				}
		
			    public int getchangGuan() {
					return changGuan;
				}
				public void setchangGuan(int changGuan2) {
					this.changGuan =changGuan2;
				}
				
				
				
				
				public long getcreateTime()
				{
					return createTime;
				}
				
				public void setcreateTime(long createTime1)
				{
					this.createTime=createTime1;
				}
				
			 
}
