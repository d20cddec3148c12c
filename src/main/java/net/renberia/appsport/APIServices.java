/*
 * Declares the club web service endpoints as Retrofit methods. Each one returns a Call that the
 * caller executes or enqueues. MyAPI.init builds the implementation, and each relative path here
 * is appended to its base URL. Calls typed MyResponse are parsed by the Gson setup in MyAPI, which
 * gives the data field the class passed to init. That class must therefore match the element type
 * named here, for example Match for getMatchsHome.
 */
package net.renberia.appsport;

import java.util.HashMap;
import java.util.List;

import net.renberia.appsport.models.ApplicationInfo;
import net.renberia.appsport.models.Match;
import net.renberia.appsport.models.News;
import net.renberia.appsport.models.Sponsor;
import net.renberia.appsport.models.Team;
import net.renberia.appsport.models.Versionning;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface APIServices {

    @GET("general/maintenance/{club_id}")
    Call<ResponseBody> isMaintenanceMode(@Path("club_id") int idClub);

    @PATCH("sponsors/{id}/increase_click")
    Call<ResponseBody> increaseClickSponsors(@Path("id") int id);

    /**
     * Both counter and the teams query go into the URL as given. The teams value is a single
     * preformatted string of team ids, not a list.
     */
    @GET("notifications/{id}/light/{counter}")
    Call<MyResponse<List<News>>> getListNotifications(@Path("id") int id, @Path("counter") int counter, @Query("teams") String ids);

    /**
     * bool_increase is sent as an integer path segment, so the flag must be passed as a number
     * rather than a boolean.
     */
    @GET("notifications/details/{id}/increase/{bool_increase}")
    Call<MyResponse<News>> getNotification(@Path("id") int id, @Path("bool_increase") int bool_increase);

    @PATCH("notifications/{id}/like")
    Call<ResponseBody> likeNews(@Path("id") int id);

    @PATCH("notifications/{id}/not_like")
    Call<ResponseBody> notlikeNews(@Path("id") int id);

    @PATCH("notifications/{id}/share")
    Call<ResponseBody> shareNews(@Path("id") int id);

    @PATCH("events/{id}/like")
    Call<ResponseBody> likeEvents(@Path("id") int id);

    @PATCH("events/{id}/not_like")
    Call<ResponseBody> notlikeEvents(@Path("id") int id);

    /**
     * The Gson converter writes the map as a flat JSON object of string pairs. insultEvents and
     * getVersion send their bodies the same way.
     */
    @PATCH("events/{id}/applause")
    Call<ResponseBody> applauseEvents(@Path("id") int id, @Body HashMap<String, String> hash);

    @PATCH("events/{id}/sweet_words")
    Call<ResponseBody> insultEvents(@Path("id") int id, @Body HashMap<String, String> hash);

    /**
     * Multipart requires the body to be a prebuilt MultipartBody.Part, which carries its own part
     * name and content type.
     */
    @Multipart
    @POST("share/{club_id}/event/{event_id}")
    Call<ResponseBody> shareEvent(@Path("club_id") int id, @Path("event_id") int event, @Part MultipartBody.Part body);

    @PATCH("events/{id}/share")
    Call<ResponseBody> shareEvents(@Path("id") int id);

    @GET("sponsors/{id}/active")
    Call<MyResponse<Sponsor>> getSponsor(@Path("id") int idClub);

    @GET("matchs/home")
    Call<MyResponse<List<Match>>> getMatchsHome(@Query("teams") String ids);

    @GET("matchs/lives")
    Call<MyResponse<List<Match>>> getMatchsLives(@Query("teams") String ids);

    @GET("matchs/history")
    Call<MyResponse<List<Match>>> getMatchsHistory(@Query("teams") String ids);

    @GET("matchs/{id}")
    Call<MyResponse<Match>> getMatch(@Path("id") int id);

    /**
     * The trailing 1 is fixed in the path, so this method can only send that value.
     */
    @PATCH("matchs/{id}/follower/1")
    Call<ResponseBody> followMatch(@Path("id") int id);

    @PATCH("sponsors/{id}/increase")
    Call<ResponseBody> increaseSponsors(@Path("id") int idSponsor);

    @GET("clubs/{id}/apps")
    Call<MyResponse<List<ApplicationInfo>>> getApplicationsInfos(@Path("id") int id);

    @GET("clubs/{id}/teams")
    Call<MyResponse<List<Team>>> getListTeamsClub(@Path("id") int idClub);

    @POST("login/version")
    Call<MyResponse<Versionning>> getVersion(@Body HashMap<String, String> hash);

}
