package zuo.biao.library.observer;

import java.io.Serializable;
import java.util.List;

/**
 * 用戶信息實體類
 *
 */
public class UserInfoBean implements Serializable {

	/**
	 * 用戶ID
	 */
	public int id;

	/**
	 * 用户别名
	 */
	public String aliasname;
	/**
	 * 用戶电话
	 */
	public String telphone;

	/**
	 * 用户头像
	 */
	public String avatar;

	/**
	 * 用户性别
	 */
	public String usersex;

	/**
	 * 第三方帐号
	 */
	public String thirdpartyAccount;

	/**
	 * 第三方帐号昵称
	 */
	public String thirdpartyNickName;

	/**
	 * 是否已设置密码
	 */
	public boolean setPsd;

	/**
	 * 帐号
	 */
	public String KXnumber;
	
	/**
	 * 游戏币
	 */
	public int coins;
	
	/**
	 * 学历
	 */
	public String education;
	/**
	 * 今日是否已签到
	 */
	public boolean flagTodaySign;
	
	/**
	 * 连续签到天数
	 */
	public int continueSignDayCount;
	/**
	 * 格式化生日
	 */
	public String formatedBirthday;
	/**
	 * 成员列表
	 */
	public List<Object> memberInfoList;

}
