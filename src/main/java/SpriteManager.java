/*
 * Animates fish sprites swimming across the screen. Twenty slots each hold a type id (-1 when
 * empty) and a position, while active marks which of the 12 types are unlocked from saved
 * progress. tick moves each occupied slot every frame: even ids swim right and odd ids swim left,
 * wrapping to the other edge at a random height, and in board state a sprite leaving the screen
 * frees its slot. draw clips each sprite to one frame of an 8-frame horizontal strip.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteManager
{
	/**
	 * One start point per type: types 0 to 5 at x 2 and types 6 to 11 at x 112, spaced 18 px apart
	 * vertically.
	 */
	public static final int[][] spawnPoints = new int[][]
	{
		{2, 2},
		{2, 20},
		{2, 38},
		{2, 56},
		{2, 74},
		{2, 92},
		{112, 2},
		{112, 20},
		{112, 38},
		{112, 56},
		{112, 74},
		{112, 92}
	};	
	public static byte[] frameOffsets = new byte[]
	{0, 3, 6, 9, 12, 16, 20, 24, 28, 32, 99, 99};
	/**
	 * Pixels moved per tick for each type.
	 */
	public final byte[] speeds = new byte[]
	{1, 1, 3, 1, 1, 3, 1, 2, 3, 1, 2, 3};
	public static int[][] positions;
	public static boolean[] active;
	public static byte[] spriteIds;
	public static byte frameIndex = 0;
	public static int direction = 1;
	private static int nextSlot = 0;

	public SpriteManager(GameCanvas canvas)
	{
		// спрайты 20 но только 12 в работе
		spriteIds = new byte[20];
		active = new boolean[12];
		positions = new int[20][];
		for (int i = 0; i < 12; i++)
		{
			active[i] = false;
		}
		for (int i = 0; i < 20; i++)
		{
			positions[i] = new int[2];
			positions[i][0] = 0;
			positions[i][1] = 0;
			spriteIds[i] = -1;
		}
	}

	public static void loadImages()
	{
		GameImages.getFishImages();
		GameImages.getFishBubblesImage();
	}

	
	public static void updateActive()
	{
		for (int i = 0; i < 10; i++)
		{
			// Slots 0..9 unlock once the best level reaches their frameOffsets value; any best
			// stage of 1 or more unlocks all ten regardless of level.
			if (SaveStore.getBestLevel() < frameOffsets[i] && SaveStore.getBestStage() <= 0)
			{
				active[i] = false;
			}
			else
			{
				active[i] = true;
			}
		}

		// эти рыбы не должны быть активны
		active[11] = (active[10] = false);

		if(SaveStore.getBestStage() >= 1) activate((byte) 10);
		if(SaveStore.getBestStage() == 2) activate((byte) 11);
	}

	public static void activate(byte spriteId)
	{
		active[spriteId] = true;
	}

	public static void draw(Graphics g)
	{
		for (int i = 0; i < 20; i++)
		{
			if (spriteIds[i] >= 0)
			{
				int frame = GameImages.fishImages[spriteIds[i]].getWidth() / 8;
				g.setClip(positions[i][0], positions[i][1], frame, GameImages.fishImages[spriteIds[i]].getHeight());

				g.drawImage(GameImages.fishImages[spriteIds[i]], positions[i][0] - frame * frameIndex, positions[i][1], Graphics.LEFT|Graphics.TOP);
				
			}
		}				
	}             

	/**
	 * Returns the first empty slot. When all 20 are full, it overwrites slots in round-robin order
	 * through nextSlot.
	 */
	private static int allocSlot(byte spriteId)
	{
		for (int i = 0; i < 20; i++)
		{
			if (spriteIds[i] == -1)
			{
				spriteIds[i] = spriteId;
				return i;
			}
		}
		spriteIds[nextSlot] = spriteId;
		int slot = nextSlot;
		nextSlot = nextSlot == 19 ? 0 : nextSlot + 1;
		return slot;
	}

	public static void clearSprites()
	{
		for (int i = 0; i < 20; i++)
		{
			spriteIds[i] = -1;
		}
	}

	public static void spawn(int x, int y)
	{
		// type becomes the first inactive type after 0, or 12 if types 1 to 11 are all active, and
		// the id is random below it. For example, with types 1 to 4 active and 5 inactive, the id
		// is 0 to 4. The mask keeps the random value non-negative. The spawn is dropped when no
		// slot is free.
		byte type = 0;
		while (++type < 12 && active[type]) ;
		byte id = (byte) ((GameCanvas.random.nextInt() & Short.MAX_VALUE) % type);
		for (int i = 0; i < 20; i++)
		{
			if (spriteIds[i] == -1)
			{
				spriteIds[i] = id;
				positions[i][0] = x;
				positions[i][1] = y;
				return;
			}
		}
	}

	public static void placeSprite(byte spriteId)
	{
		if (active[spriteId])
		{
			int slot = allocSlot(spriteId);
			positions[slot][0] = spawnPoints[spriteId][0];
			positions[slot][1] = spawnPoints[spriteId][1];
		}
	}

	public final void tick()
	{
		// nextInt() % 32 is 0 about once in 32 ticks, which reverses the vertical drift.
		direction = GameCanvas.random.nextInt() % 32 == 0 ? direction * -1 : direction;
		// The frame advances on even frameCounter values and cycles 0 to 7, so each animation
		// frame shows for two ticks.
		frameIndex = (GameCanvas.frameCounter & 1) == 0 ? (byte) (frameIndex + 1) : frameIndex;

		if (frameIndex > 7)
		{
			frameIndex = 0;
		}
		if (GameImages.fishImages != null)
		{
			for (int i = 0; i < 20; i++)
			{
				if (spriteIds[i] >= 0)
				{
					if ((spriteIds[i] & 1) == 0)
					{
						if ((positions[i][0] += speeds[spriteIds[i]]) >= GameCanvas.screenWidth)
						{
							// A right-mover restarts one frame width off the left edge, for
							// example at -8 for a 64 px strip, at a height from 0 to screenHeight
							// - 16.
							positions[i][0] = -(GameImages.fishImages[spriteIds[i]].getWidth() / 8);
							positions[i][1] = (GameCanvas.random.nextInt() & Short.MAX_VALUE) %
								(GameCanvas.screenHeight - 15);
							if (GameCanvas.gameState == 1)
							{
								spriteIds[i] = -1;
							}
						}
					}
					else if ((positions[i][0] -= speeds[spriteIds[i]]) <= -(GameImages.fishImages[spriteIds[i]].getWidth() / 8))
						{
							positions[i][0] = GameCanvas.screenWidth;
							positions[i][1] = (GameCanvas.random.nextInt() & Short.MAX_VALUE) % (GameCanvas.screenHeight - 15);
							if (GameCanvas.gameState == 1)
							{
								spriteIds[i] = -1;
							}
						}
					// Even ids drift up and odd ids drift down by direction, each on about half of
					// the ticks.
					positions[i][1] += ((spriteIds[i] & 1) == 0 ? -1 : 1) *
						((GameCanvas.random.nextInt() & 1) == 0 ? direction : 0);
				}
			}
		}
	}
}
