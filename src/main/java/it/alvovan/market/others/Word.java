package it.alvovan.market.others;

/**
 * Holds a game creator, a game name and an optional image resource id.
 */
public class Word {
    /**
     * the name of the creator of the game
     */
    private String mGameCreator;
    /**
     * this is the name of the game
     */
    private String mGameName;
    /**
     * resource ID for this word's game image
     */
    private int mImageResourceId = NO_IMAGE_PROVIDED;

    /**
     * -1 marks "no image". As a compile-time constant it is set before the field initializer that
     * uses it, whatever the declaration order.
     */
    private static final int NO_IMAGE_PROVIDED = -1;

    /**
     * constructor without game image
     */
    public Word(String gameCreator, String gameName){
        mGameCreator = gameCreator;
        mGameName = gameName;
    }
    /**
     * constructor with game image
     */
    public Word(String gameCreator, String gameName, int imageResourceId){
        mGameCreator = gameCreator;
        mGameName = gameName;
        // Passing -1 here also makes hasImage return false.
        mImageResourceId = imageResourceId;
    }
    /**
     * getter for name of the creator of the game
     */
    public String getmGameCreator() {
        return mGameCreator;
    }
    /**
     * getter for name of the game
     */
    public String getmGameName() {
        return mGameName;
    }
    /**
     * getter for resource ID for the game's image
     */
    public int getImageResourceId() {
        return mImageResourceId;
    }
    /**
     * returns whether or not there is an image for this word
     */
    public boolean hasImage() {
        // False after the two-argument constructor, which leaves the -1 default.
        return mImageResourceId != NO_IMAGE_PROVIDED;
    }

    @Override
    public String toString() {
        return "Word{" +
                "mGameCreator='" + mGameCreator + '\'' +
                ", mGameName='" + mGameName + '\'' +
                ", mImageResourceId=" + mImageResourceId +
                '}';
    }
}
