package com.brimevio.valor;

/**
 * One academy offer (scholar or scholarship): its resource costs, population, time and texts,
 * filled by AcademyAdapter.
 */
public class AcademyItem {
	int r_w, r_c, r_i, pop;
	String time, title, subtitle;
}
