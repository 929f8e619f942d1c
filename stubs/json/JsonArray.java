// Stands in for the JSON library that the community screen (priveza.LiveScoreCanvas) reads its
// replies with: the array members it calls, handing the parsing to org.json.
package json;

public class JsonArray {

	private org.json.JSONArray array;

	public JsonArray(String text) {
		array = new org.json.JSONArray(text);
	}
	public int length() {
		return array.length();
	}
	// Each element the caller reads is an object.
	public Object get(int index) {
		return new JsonObject(array.getJSONObject(index));
	}
}
