// Stands in for the JSON library that the community screen (priveza.LiveScoreCanvas) reads its
// replies with: the object member it calls, handing the work to org.json.
package json;

public class JsonObject {

	private org.json.JSONObject object;

	JsonObject(org.json.JSONObject object) {
		this.object = object;
	}
	// A number's text too: the caller parses "r" as an int.
	public String getString(String key) {
		return object.get(key).toString();
	}
}
