/*
 * Gson model for a single-media response, where data holds one MediaResp.Data instead of a list.
 */
package com.selnevia.webservices;

public class ShortCodeMediaResp {

	public class Meta {

		public String code;
	}

	public class Pagination {

		public String next_max_id;
		public String next_url;
	}

	public Meta meta;
	public MediaResp.Data data;
	public Pagination pagination;
}
