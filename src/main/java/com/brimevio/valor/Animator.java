package com.brimevio.valor;

/**
 * Moves a point linearly from the initial position to the target over incrementTime.
 */
public class Animator {

	private float animateToX = 0;

	private float currentX = 0;

	private float incrementTime = 0;

	private float animateToY = 0;

	private float currentY = 0;
	
	private float progress = 0;
	
	private float initialX = 0;
	
	private float initialY = 0;
	

	
	/*****	used to set up an animator ***/
	public Animator(float animateToX, float initialX, float animateToY, float initialY, float incrementTime) {
		
		/** incrementTime is our total time that the animation will take to complete **/
		if (!(incrementTime <= 0)) { 
			
			// With a zero or negative duration the fields all stay at 0.
			this.initialX = initialX;
			this.currentX = initialX;
			
			this.initialY = initialY;
			this.currentY = initialY;
			
			this.animateToY = animateToY;
			this.animateToX = animateToX;
			this.incrementTime = incrementTime; 
			
		}
		
	}
	
	/*********
	 * 
	 * UPDATE
	 * 
	 * @param timeSinceLastUpdate (this is dt calculated from the timeDelta)
	 * ***/
	public void update(float timeSinceLastUpdate) {
		
		if ( progress < 1 ) {
			// first off, measure progress through the animation
			progress += timeSinceLastUpdate / incrementTime;
			

			if (progress >= 1) {
				
				// if we are at 100% just set the values equal to the animate to's
				currentX = animateToX;
				currentY = animateToY;
				
			} else {  
				
				// we are not at 100%, interpolate from the initial position by progress
				float curDiffX = animateToX - initialX;
				
				// update currentX
				currentX = initialX + curDiffX * progress;
				
				float curDiffY = animateToY - initialY;
				
				// update currentY
				currentY = initialY + curDiffY * progress;
				
			}
		}
	}
	
	


	/**
	 * @return the initialX
	 */
	public float getInitialX() {
		return initialX;
	} 	/**
	 * @return the initialY
	 */
	public float getInitialY() {
		return initialY;
	}



	/**
	 * @return the animateToX
	 */
	public float getAnimateToX() {
		return animateToX;
	}



	/**
	 * @return the currentX
	 */
	public float getCurrentX() {
		return currentX;
	}

	/**
	 * @return the incrementTime
	 */
	public float getIncrementTime() {
		return incrementTime;
	}



	/**
	 * @return the animateToY
	 */
	public float getAnimateToY() {
		return animateToY;
	}



	/**
	 * @return the currentY
	 */
	public float getCurrentY() {
		return currentY;
	}
	
	public boolean isDone() {
		
		// Once progress reaches 1, update stops changing the position.
		if ( progress >= 1 ) {
			return true;
		}
		
		return false;
	}
	
	
}
