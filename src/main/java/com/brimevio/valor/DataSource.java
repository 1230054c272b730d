package com.brimevio.valor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's copy of the game state. Every server answer is merged into datalist, then read by
 * the models of the current world: the city, the notifications, the map, the user and the
 * tutorial quests.
 */
public class DataSource extends ValorDataLoader {

	// These keys tell the outcome of one request, not the game state. They stay out of datalist,
	// because screens hand datalist to connectionAction and requestAction again.
	private static final List<String> REQUEST_KEYS = Arrays.asList("body", "Error", "error", "Success",
			"process_id", "is_rimmed", "is_closed", "recommended_names", "is_processed", "product_id", "reward_id");

	private ValorApplication mApplication;

	public HashMap<String, Object> datalist = new HashMap<String, Object>();
	public CityModel mCityModel;
	public NotificationsModel mNotificationsModel;
	public MapModel mMapModel;
	public User mUser = new User();
	public World mWorld = new World();
	public boolean showCoreTutorial = false;

	public DataSource(ValorApplication application) {
		mApplication = application;
		setupWorld();
	}

	/**
	 * Starts the models that belong to one world afresh. The datalist keeps the world list and
	 * the config until the next answers replace them.
	 */
	public void setupWorld() {
		mCityModel = new CityModel(mApplication);
		mNotificationsModel = new NotificationsModel();
		mMapModel = new MapModel();
		// A guild id of -1 means no guild in this world.
		mUser.setGuildModel(new GuildModel());
		mTutorials.clear();
		showCoreTutorial = false;
	}

	@SuppressWarnings("unchecked")
	public void processServerResponse(HashMap<String, Object> response) {
		if (response != datalist) {
			for (Map.Entry<String, Object> entry : response.entrySet()) {
				if (!REQUEST_KEYS.contains(entry.getKey())) {
					datalist.put(entry.getKey(), entry.getValue());
				}
			}
		}

		followVillage(response);
		mCityModel.update(response);
		mNotificationsModel.update(response);
		mMapModel.update(response);
		updateUser((HashMap<String, Object>) response.get("user"));
		if (response.get("guild_info") != null) {
			GuildAdapter.readGuildInfo(mUser, (HashMap<String, Object>) response.get("guild_info"));
		}
		updateTutorials((HashMap<String, Object>) response.get("tutorial_quests"));
	}

	/**
	 * The city model takes only answers for its own village. When the answer is for a village the
	 * player entered (ENTER_VILLAGE, NULL_GET_VILLAGE), or for one that the request named, or when
	 * no village is current yet, that village becomes the current one. Connection adds the
	 * current vid as a number; a caller that names a city gives its vid as a string. A rimmed or
	 * closed answer means the current city is gone: none is current until the next one.
	 */
	@SuppressWarnings("unchecked")
	private void followVillage(HashMap<String, Object> response) {
		if (response.containsKey("is_rimmed") || response.containsKey("is_closed")) {
			mCityModel = new CityModel();
			return;
		}
		HashMap<String, Object> village = (HashMap<String, Object>) response.get("village");
		if (village == null || village.get("id") == null) {
			return;
		}
		String vid = village.get("id").toString();
		String current = (String) mCityModel.getProperty(MapCityModel.VID);
		HashMap<String, Object> body = (HashMap<String, Object>) response.get("body");
		boolean entered = body != null && (body.containsKey("ENTER_VILLAGE") || body.containsKey("NULL_GET_VILLAGE"));
		boolean named = body != null && vid.equals(body.get("vid"));

		if (!vid.equals(current) && (entered || named || Integer.parseInt(current) <= 0)) {
			mCityModel = new CityModel();
			mCityModel.setProperty(MapCityModel.VID, vid);
		}
	}

	private void updateUser(HashMap<String, Object> user) {
		if (user == null) {
			return;
		}
		if (user.get("user_id") != null) mUser.setUID(user.get("user_id").toString());
		if (user.get("login") != null) mUser.setLogin(user.get("login").toString());
		if (user.get("gold") != null) mUser.setGoldOwned(Integer.parseInt(user.get("gold").toString()));
		if (user.containsKey("email")) mUser.setEmail((String) user.get("email"));
		if (user.get("email_validated") != null) {
			mUser.setValidatedEmail(Integer.parseInt(user.get("email_validated").toString()) == 1);
		}
	}

	/**
	 * The answer lists every quest still open, keyed by tutorial key. A quest missing from it has
	 * been collected and is dropped. A new quest also gets its tutorial package.
	 */
	@SuppressWarnings("unchecked")
	private void updateTutorials(HashMap<String, Object> quests) {
		if (quests == null) {
			return;
		}
		mTutorials.keySet().retainAll(quests.keySet());
		for (String key : quests.keySet()) {
			TutorialQuestModel model = mTutorials.get(key);
			boolean isNew = (model == null);
			if (isNew) {
				model = new TutorialQuestModel();
				mTutorials.put(key, model);
			}
			model.update((Map<String, Object>) quests.get(key));
			if (isNew) {
				mApplication.getTutorialManager().addTutorial(key);
			}
		}
		TutorialQuestModel core = mTutorials.get("core");
		showCoreTutorial = (core != null && !core.isDone());
	}
}
