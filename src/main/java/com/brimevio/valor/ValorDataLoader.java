package com.brimevio.valor;

import java.util.HashMap;

/**
 * The data loaded from the server that the tutorial screens read: one quest model per tutorial
 * key ("core", "build_1", ...). DataSource fills it from the answers.
 */
public class ValorDataLoader {

	public HashMap<String, TutorialQuestModel> mTutorials = new HashMap<String, TutorialQuestModel>();
}
