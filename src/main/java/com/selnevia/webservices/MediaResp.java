/*
 * Gson model for a media-list JSON response, made of meta with a status code, a list of media
 * items and pagination values. Field names mirror the JSON keys because Gson's default naming maps
 * each key to the field of the same name, and the nested classes follow the JSON nesting.
 * SaveMediaFragment also builds one by hand, wrapping a single Data item in the list.
 */
package com.selnevia.webservices;

import java.util.List;

public class MediaResp {

	public class Meta {

		public String code;
	}

	/**
	 * One media item; any key missing from the JSON leaves its object or String field null, and
	 * isSaved false.
	 */
	public class Data {

		/**
		 * Three renditions of the same picture, each given as height, width and url.
		 */
		public class Images {

			public class Low_resolution {

				public int height;
				public int width;
				public String url;
			}

			public class Thumbnail {

				public int height;
				public int width;
				public String url;
			}

			public class Standard_resolution {

				public int height;
				public int width;
				public String url;
			}

			public Low_resolution low_resolution;
			public Thumbnail thumbnail;
			public Standard_resolution standard_resolution;
		}

		public class User {

			public String full_name;
			public String username;
			public String profile_picture;
			public String bio;
			public String website;
			public String id;
		}

		/**
		 * count is kept as a String, so Gson accepts either a quoted or a bare number for it; data
		 * lists the liking users.
		 */
		public class Likes {

			public class LikesData {

				public String full_name;
				public String profile_picture;
				public String id;
				public String username;
			}

			public List<LikesData> data;
			public String count;
		}

		public class Caption {

			public class From {

				public String full_name;
				public String username;
				public String profile_picture;
				public String id;
			}

			public String created_time;
			public From from;
			public String text;
			public String id;
		}

		public class Location {

			public String longitude;
			public String latitude;
		}

		public class Comments {

			public class CommentsData {

				public class From {

					public String full_name;
					public String username;
					public String profile_picture;
					public String id;
				}

				public String created_time;
				public From from;
				public String text;
				public String id;
			}

			public String count;
			public List<CommentsData> data;
		}

		/**
		 * Video renditions by bandwidth and resolution, each with height, width and url in the
		 * same shape as Images.
		 */
		public class Videos {

			public class Low_bandwidth {

				public int height;
				public int width;
				public String url;
			}

			public class Low_resolution {

				public int height;
				public int width;
				public String url;
			}

			public class Standard_resolution {

				public int height;
				public int width;
				public String url;
			}

			public Low_bandwidth low_bandwidth;
			public Low_resolution low_resolution;
			public Standard_resolution standard_resolution;
		}

		public class Users_in_photo {

			/**
			 * Tag position inside the photo, given as two doubles x and y.
			 */
			public class Position {

				public double x;
				public double y;
			}

			public class User {

				public String full_name;
				public String username;
				public String profile_picture;
				public String id;
			}

			public Position position;
			public User user;
		}

		/**
		 * isSaved breaks the snake_case pattern of the other keys; Gson fills it only if the JSON
		 * has an isSaved key, otherwise it stays false.
		 */
		public boolean isSaved;
		public Location location;
		public Videos videos;
		public String link;
		public List<Users_in_photo> users_in_photo;
		public String id;
		public List<String> tags;
		public String type;
		public String user_has_liked;
		public String created_time;
		public Images images;
		public String attribution;
		public String filter;
		public Caption caption;
		public Comments comments;
		public Likes likes;
		public User user;
	}

	/**
	 * Values for requesting the following page; SaveMediaFragment never reads them.
	 */
	public class Pagination {

		public String next_max_id;
		public String next_url;
	}

	public Meta meta;
	public List<Data> data;
	public Pagination pagination;
}
