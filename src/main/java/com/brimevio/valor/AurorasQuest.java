/*
 * Holds one quest parsed from a server map, with its objectives as nested Objective records, and
 * writes itself out through custom serialization hooks. The constructor decides availability from
 * "all_done" first, and parses the other keys only for an available quest, creating one Objective
 * per entry of the "objectives" list. Each writeObject and its readObject partner must keep the
 * same field order, since the stream carries values without names.
 */
package com.brimevio.valor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AurorasQuest implements Serializable
{
	class Objective implements Serializable
	{
		String mName;
		private static final long serialVersionUID = 4530990678708137968L;
		String mDescription;
		String mObjectiveText;
		boolean mFinished;
		HashMap<String, Object> mAwardCondition;
		String mKey;
		String mType;

		@SuppressWarnings("unchecked")
		Objective(HashMap<String, Object> objective)
		{
			mName = (String)objective.get("name");
			mDescription = (String)objective.get("descr");
			mObjectiveText = (String)objective.get("obj");
			// Any nonzero "done" counts as finished; unboxing the Integer needs the key to be
			// present.
			mFinished = (((Integer)objective.get("done")).intValue() != 0);
			mAwardCondition = (HashMap<String, Object>)objective.get("award");
			mKey = (String)objective.get("ref_key");
			mType = (String)objective.get("type");
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			// writeUTF rejects null, so every string field must be set before an objective is
			// written; readObject reads them back in exactly this order.
			out.writeUTF(mName);
			out.writeUTF(mDescription);
			out.writeUTF(mObjectiveText);
			out.writeBoolean(mFinished);
			out.writeObject(mAwardCondition);
			out.writeUTF(mKey);
			out.writeUTF(mType);
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			mName = in.readUTF();
			mDescription = in.readUTF();
			mObjectiveText = in.readUTF();
			mFinished = in.readBoolean();
			mAwardCondition = (HashMap<String, Object>)in.readObject();
			mKey = in.readUTF();
			mType = in.readUTF();
		}
	}

	private static final long serialVersionUID = -8485888644338308325L;
	String mType = "aurora";
	Objective[] mObjectives;
	boolean mFinished;
	boolean mQuestNotAvailable;
	HashMap<String, Object> mAwards;
	int mLevel;
	String mDescription;

	@SuppressWarnings("unchecked")
	AurorasQuest(HashMap<String, Object> quest)
	{
		Integer i = (Integer)quest.get("all_done");
		// Unavailable only when "all_done" is present and nonzero. For example, all_done 1 skips
		// parsing, while 0 or no key parses the whole quest.
		mQuestNotAvailable = !((quest.get("all_done") == null) || (i != null && i.intValue() == 0));
		if(!mQuestNotAvailable)
		{
			mFinished = (((Integer)quest.get("done")).intValue() != 0);
			mDescription = (String)quest.get("descr");
			mLevel = ((Integer)quest.get("level")).intValue();
			mAwards = (HashMap<String, Object>)quest.get("award");
			mType = (String)quest.get("type");

			ArrayList<HashMap<String, Object>> objArry = (ArrayList<HashMap<String, Object>>)quest.get("objectives");
			mObjectives = new Objective[objArry.size()];
			int next = 0;
			for(HashMap<String, Object>objective : objArry)
			{
				mObjectives[next++] = new Objective(objective);
			}
		}
	}
	
	/**
	 * mQuestNotAvailable is not written, so a quest read back from the stream has it false.
	 * writeUTF also needs mDescription and mType to be non-null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.writeObject(mObjectives);
		out.writeBoolean(mFinished);
		out.writeObject(mAwards);
		out.writeInt(mLevel);
		out.writeUTF(mDescription);
		out.writeUTF(mType);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		mObjectives = (Objective[])in.readObject();
		mFinished = in.readBoolean();
		mAwards = (HashMap<String, Object>)in.readObject();
		mLevel = in.readInt();
		mDescription = in.readUTF();
		mType = in.readUTF();
	}
}
