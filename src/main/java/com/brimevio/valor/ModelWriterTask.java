/*
 * Wraps a model's cache write as a medium-priority background task that calls writeModelToCache on
 * the given directory and does nothing afterwards.
 */
package com.brimevio.valor;

public class ModelWriterTask implements ThreadedAsyncTask {
	Model mModel;
	String dir;
	
	public ModelWriterTask(Model m) {
		this(m, ValorApplication.getApplication().getModelCacheDir());
	}

    public ModelWriterTask(Model m, String directoryToWriteTo) {
        mModel = m;
        dir = directoryToWriteTo;
    }

	@Override
	public String taskId() {
		// Built from the identity hash and the directory, so two tasks for the same model object
		// and directory get the same id and compare equal.
		return mModel.getClass().getName() + "@" + Integer.toHexString(mModel.hashCode()) + dir;
	}
	
	@Override
	public Priority priority() {
		return Priority.MEDIUM;
	}

	@Override
	public void performOperation() {
		mModel.writeModelToCache(dir);
	}

	@Override
	public void handleOperationResult() {
		// Nothing
	}

	@Override
	public boolean equals(Object reference) {
        if (reference == this) {
            return true;
        } else {
            if (reference instanceof ModelWriterTask) {
                return this.taskId().equals(((ModelWriterTask)reference).taskId());
            } else {
                return false;
            }
        }
	}
}
