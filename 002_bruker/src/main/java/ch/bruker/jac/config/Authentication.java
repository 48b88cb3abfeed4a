/*
 * Tracks logged-in sessions under random integer keys, each holding an access level, a login time
 * and a user name, and answers level queries for those keys. validateUser grants USER without a
 * key. It issues a new key for SERVICE or DEVELOPER after a fixed-password check, or, for the name
 * "challengeUser", after the password matches the response to a challenge handed out earlier by
 * getChallengeNumber. Outstanding challenges are stored by issue time, so expired ones can be cut
 * off as one head range. periodicalCheckPerSecond runs regularCheck on every tenth call, which
 * purges expired challenges and sessions. Every method that reads or changes the two maps is
 * synchronized on the instance.
 */
package ch.bruker.jac.config;

import ch.bruker.util.BUtil;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public final class Authentication {

	/**
	 * Key 0 is reserved: getUserLevel answers USER for it, and key generation never hands it out.
	 */
	public static final int DEFAULT_ACCESS_KEY = 0;

	public static final long REGULAR_CHECK_TIME = 5 * 60 * 1000;

	/**
	 * 24 h is 86,400,000 ms. Older challenges are dropped before each verification and in
	 * regularCheck.
	 */
	public static final long CHALLENGE_EXPIRATION_TIME = 24 * 60 * 60 * 1000;

	/**
	 * 12 h is 43,200,000 ms. regularCheck applies the developer value to DEVELOPER sessions and
	 * the service value to every other session.
	 */
	public static final long SERVICE_EXPIRATION_TIME = 12 * 60 * 60 * 1000;
	public static final long DEVELOPER_EXPIRATION_TIME = 12 * 60 * 60 * 1000;

	public enum UserLoginError {
		OK, USER_UNKNOWN, PASSWORD_MISSMATCH, LEVEL_INCORRECT
	}
	
	/**
	 * One random source shared by session keys and challenge numbers.
	 */
	private static final SecureRandom KEY_RANDOM = new SecureRandom();
	
	private TreeMap<Integer, UserLevelTime> users = new TreeMap<Integer, UserLevelTime>();
	/**
	 * Maps issue time in ms to challenge number. getChallengeNumber keeps the times unique, so
	 * headMap on a cutoff time removes exactly the expired challenges.
	 */
	private TreeMap<Long, Integer> challenges = new TreeMap<Long, Integer>();
	private int periodicalCheckCounter = 0;
	
	/**
	 * Lower-case names allowed to log in as DEVELOPER by password; they are compared against
	 * user.toLowerCase().
	 */
	private static Vector<String> developpers = new Vector<String>();
	static {
		developpers.add("prod");
		developpers.add("dva");
		developpers.add("dvb");
		developpers.add("dvc");
		developpers.add("dvd");
		developpers.add("dve");
	}
	
	/**
	 * A key with no session, such as one already logged out or expired, falls back to USER rather
	 * than failing.
	 */
	public synchronized JacPublicDefinitions.UserLevel getUserLevel(int key) {
		if (key == DEFAULT_ACCESS_KEY) {
			return JacPublicDefinitions.UserLevel.USER;
		}
		
		UserLevelTime levelTime = users.get(key);
		if (levelTime != null) {
			return levelTime.userLevel;
		} else {
			return JacPublicDefinitions.UserLevel.USER;
		}
	}
	
	/**
	 * keyHolder receives a new key only on a SERVICE or DEVELOPER success; a USER login returns OK
	 * without adding anything. For challengeUser the userlevel argument is ignored and the level
	 * comes from the matched response.
	 */
	public synchronized UserLoginError validateUser(String user, String password, int userlevel, Vector<Integer> keyHolder) {
		UserLoginError success = UserLoginError.USER_UNKNOWN;
		BUtil.printTime("User \""+user+"\" logging in... ");
		
		if (user.equalsIgnoreCase("challengeUser")) {
			JacPublicDefinitions.UserLevel level = verifyChallengeResponse(password);			
			// verifyChallengeResponse returns USER when no challenge matched, so USER means a
			// failed response here.
			if (level == JacPublicDefinitions.UserLevel.USER) {
				success = UserLoginError.PASSWORD_MISSMATCH;
			}
			else {
				int key = DEFAULT_ACCESS_KEY;
				// nextInt draws from 0 to Integer.MAX_VALUE - 1, and 0 is shifted to 13 so the
				// reserved key is never issued. The loop repeats until the key is not held by a
				// live session.
				do {
					key = KEY_RANDOM.nextInt(Integer.MAX_VALUE);
					if (key == DEFAULT_ACCESS_KEY) {
						key += 13;
					}
				} while (users.containsKey(key));
				
				users.put(key, new UserLevelTime(level, System.currentTimeMillis(), user));
				keyHolder.add(key);
				success = UserLoginError.OK;					
			}
		}
		else
		{
			// Levels without a case below yield LEVEL_INCORRECT.
			switch (JacPublicDefinitions.UserLevel.getLevel(userlevel)) {
				case USER:
					success = UserLoginError.OK;
					break;
					
				case SERVICE:
					// Any non-empty name is accepted at SERVICE level; only the password decides.
					if (!user.equalsIgnoreCase("")) {
						if (password.equals("<SERVICE_PASSWORD>")) {	
							int key = DEFAULT_ACCESS_KEY;
							do {
								key = KEY_RANDOM.nextInt(Integer.MAX_VALUE);
								if (key == DEFAULT_ACCESS_KEY) {
									key += 13;
								}
							} while (users.containsKey(key));
							
							users.put(key, new UserLevelTime(JacPublicDefinitions.UserLevel.SERVICE, System.currentTimeMillis(), user));
							keyHolder.add(key);
							success = UserLoginError.OK;
						} else {
							success = UserLoginError.PASSWORD_MISSMATCH;
						}
					} else {
						success = UserLoginError.USER_UNKNOWN;
					}
					break;
					
				case DEVELOPER:
					// The name check ignores case; the password comparison is exact.
					if (developpers.contains(user.toLowerCase())) {
						if (password.equals("<DEVELOPER_PASSWORD>")) {
							int key = DEFAULT_ACCESS_KEY;
							do {
								key = KEY_RANDOM.nextInt(Integer.MAX_VALUE);
								if (key == DEFAULT_ACCESS_KEY) {
									key += 13;
								}
							} while (users.containsKey(key));
							
							users.put(key, new UserLevelTime(JacPublicDefinitions.UserLevel.DEVELOPER, System.currentTimeMillis(), user));
							keyHolder.add(key);
							success = UserLoginError.OK;
						} else {
							success = UserLoginError.PASSWORD_MISSMATCH;
						}
					} else {
						success = UserLoginError.USER_UNKNOWN;
					}
					break;
					
				default:
					success = UserLoginError.LEVEL_INCORRECT;
					break;
			}
		}
		
		BUtil.printendln(success.toString());
		return success;
	}
	
	/**
	 * Draws a number distinct from every outstanding challenge. If another challenge was issued in
	 * the same millisecond, the time is raised 1 ms at a time until free, so no earlier challenge
	 * is overwritten.
	 */
	public synchronized int getChallengeNumber() {
		int challenge = 0;
		do {
			challenge = KEY_RANDOM.nextInt(Integer.MAX_VALUE);
		} while (challenges.containsValue(challenge));
		
		long time = System.currentTimeMillis();
		while (challenges.containsKey(time)) {
			time++;
		}
		challenges.put(time, challenge);
		return challenge;
	}

	// Expected response for a challenge, with the challenge taken as an angle in radians
	private synchronized int calculateChallengeResponseNrRad(JacPublicDefinitions.UserLevel level, int challengeNumber) {
        // The SERVICE result lies in 0..499998 ((1±1)·249999) and the DEVELOPER result in
        // 500002..1000004 ((3±1)·250001). verifyChallengeResponse relies on this to pick the level
        // from the size of the response alone.
        switch (level) {
            case SERVICE:
                return (int) ((1 + Math.sin(Math.sqrt(11.0) * (challengeNumber))) * 249999.0);
            case DEVELOPER:
                return (int) ((3 + Math.sin(Math.sqrt(33.0) * (challengeNumber))) * 250001.0);
            default:
                return 0;
        }
	}
	
	// Expected response for a challenge, with the challenge taken as an angle in degrees
	private synchronized int calculateChallengeResponseNrDeg(JacPublicDefinitions.UserLevel level, int challengeNumber) {
        switch (level) {
            case SERVICE:
                // Multiplying by pi/180 turns the challenge from degrees into radians. The output
                // ranges are the same as in the radian variant.
                return (int) ((1 + Math.sin(Math.sqrt(11.0) * 3.14159265359 / 180.0 * (challengeNumber))) * 249999.0);
            case DEVELOPER:
                return (int) ((3 + Math.sin(Math.sqrt(33.0) * 3.14159265359 / 180.0 * (challengeNumber))) * 250001.0);
            default:
                return 0;
        }
	}
	
	/**
	 * A non-numeric response yields USER. A match is accepted within ±1 of the expected value, and
	 * the matched challenge is removed so each challenge can be used only once.
	 */
	private synchronized JacPublicDefinitions.UserLevel verifyChallengeResponse(String passwordString) {
		int password = 0;
		JacPublicDefinitions.UserLevel userLevel = JacPublicDefinitions.UserLevel.USER;
		
		try {
			password = Integer.parseInt(passwordString);
		} catch (Exception e) {
			return JacPublicDefinitions.UserLevel.USER;
		}
		// Expired challenges are purged first, so they can never match below.
		challenges.headMap(System.currentTimeMillis() - CHALLENGE_EXPIRATION_TIME).clear();
			
		// Responses above 500000 can only be DEVELOPER results (at least 500002), and the rest
		// only SERVICE results (at most 499998). Each branch therefore checks just one level.
		if (password > 500000) {
			for (Map.Entry<Long, Integer> entry : challenges.entrySet()) {
				int challenge = entry.getValue();
				int response = calculateChallengeResponseNrRad(JacPublicDefinitions.UserLevel.DEVELOPER, challenge);
				if (response <= password + 1 && response >= password - 1) {
					userLevel = JacPublicDefinitions.UserLevel.DEVELOPER;
					// Removing from the map during the entrySet loop is followed at once by break,
					// so the iterator is never advanced after the change.
					challenges.remove(entry.getKey());
					break;
				}
	
				// Each challenge is also tried in degrees, so a response computed either way is
				// accepted.
				response = calculateChallengeResponseNrDeg(JacPublicDefinitions.UserLevel.DEVELOPER, challenge);
				if (response <= password + 1 && response >= password - 1) {
					userLevel = JacPublicDefinitions.UserLevel.DEVELOPER;
					challenges.remove(entry.getKey());
					break;
				}
			}
		}
		else
		{
			for (Map.Entry<Long, Integer> entry : challenges.entrySet()) {
				int challenge = entry.getValue();
				int response = calculateChallengeResponseNrRad(JacPublicDefinitions.UserLevel.SERVICE, challenge);
				if (response <= password + 1 && response >= password - 1) {
					userLevel = JacPublicDefinitions.UserLevel.SERVICE;
					challenges.remove(entry.getKey());
					break;
				}
	
				response = calculateChallengeResponseNrDeg(JacPublicDefinitions.UserLevel.SERVICE, challenge);
				if (response <= password + 1 && response >= password - 1) {
					userLevel = JacPublicDefinitions.UserLevel.SERVICE;
					challenges.remove(entry.getKey());
					break;
				}
			}
		}
		
		return userLevel;
	}
	
	/**
	 * The session for the key is removed whether or not the given name matches the stored one; the
	 * name only changes the log text. An unknown key does nothing.
	 */
	public synchronized void logout(int jacKey, String user) {
		UserLevelTime u = users.remove(jacKey);
		if (u != null) {
			if (user.equalsIgnoreCase(u.user)) {
				BUtil.println("User \""+u.user+"\" logged out");
			} else {
				BUtil.println("User \""+user+"\" logged out user \""+u.user+"\"");
			}
		}
	}
	
	public synchronized void regularCheck() {
		long allowedTime = SERVICE_EXPIRATION_TIME;
		long currentTime = System.currentTimeMillis();
		// Runs the same expiry cutoff as verifyChallengeResponse.
		challenges.headMap(currentTime - CHALLENGE_EXPIRATION_TIME).clear();
		for (Iterator<Map.Entry<Integer, UserLevelTime>> it = users.entrySet().iterator(); it.hasNext(); ) {
			UserLevelTime u = it.next().getValue();
			
			if(u.userLevel == JacPublicDefinitions.UserLevel.DEVELOPER) {
				allowedTime = DEVELOPER_EXPIRATION_TIME;
			} else {
				allowedTime = SERVICE_EXPIRATION_TIME;
			}
			// Example: a SERVICE login at t=0 is removed at the first check after t=43,200,000 ms.
			// it.remove() is the way to delete while iterating the entry set.
			if (u.loginTime + allowedTime < currentTime) {
				BUtil.println("User \""+u.user+"\" was logged out");
				it.remove();
			}
		}
	}
	
	public void periodicalCheckPerSecond() {
		// The post-increment makes calls 0, 10, 20 … run the check, so the first call already
		// checks.
		if((periodicalCheckCounter++)  % 10 == 0) {
			regularCheck();
		}
	}
	

	
	/**
	 * A logged-in user: his access level, when he logged in and his name.
	 */
	private static final class UserLevelTime {
		final JacPublicDefinitions.UserLevel userLevel;
		final long loginTime;
		final String user;

		UserLevelTime(JacPublicDefinitions.UserLevel userLevel, long loginTime, String user) {
			this.userLevel = userLevel;
			this.loginTime = loginTime;
			this.user = user;
		}
	}
}
