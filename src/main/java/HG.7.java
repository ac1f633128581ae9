import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable
{
	public static HG instance;
	private static Canvas canvas;
	private static boolean running;

	private static int screen;

	private static int elapsed;
	private static int cursor;

	private static byte activeScene;
	public static boolean inputEnabled;
	private static boolean alarmed;
	private static int scoreA;
	private static int scrollOffset;
	private static int ammo;
	private static int cursorIndex;
	private static boolean flipped;
	private static int originX;
	private static int originY;
	public static int screenWidth;
	public static int screenHeight;
	public static int cameraX;
	public static int cameraY;
	private static int boardX;
	private static int boardY;

	private static byte gameState2;
	private static byte difficulty;
	private static byte difficultyCode;
	public static Player player;
	public static Player[] players;
	private static short[][] cellStates;
	private static String[][] labels;
	private static int bestScore;
	private static byte blinkPhase;
	public static byte difficultyLevel;
	private static byte activeArmyIndex;
	private static int turnTimer;

	private static void paintWidgets(Graphics graphics)
	{
		// Rows of cellStates are walked last to first. Field 0 picks the widget type, 5 and 6
		// offset it from the board origin, and 4 is set to 1 when it has finished.
		int index = bestScore;

		while (--index >= 0)
		{
			short state = (cellStates[index])[1];
			short illumination = (cellStates[index])[2];
			short active = (cellStates[index])[3];
			int drawX = originX + ((cellStates[index])[5]);
			int drawY = originY + ((cellStates[index])[6]);
			int damage = (cellStates[index])[7];
			String display[] = labels[index];

			switch (((cellStates[index])[0]))
			{
				case 1:
				case 2:
				{
					int p = -14;
					int dp = 0;
					boolean done = true;

					Draw.loadImage(114);

					int mx = Draw.imageInfo(82, 2);
					int fx = Draw.imageWidth(82) - 2;
					int fy = Draw.imageHeight(82);

					damage = active - (mx - 1) * 100 / 70;

					int z = mx;

					while (--z >= 0)
					{
						if (damage >= 0)
						{
							int zf = z;
							int x = drawX;
							int y = drawY;

							// This uses up every elapsed tick on the first visible piece and
							// leaves damage at -1. The damage++ below brings it back to 0, so
							// later pieces draw with the same offset.
							while (--damage >= 0)
							{
								// p starts at -14, so dp stays 0 for the first 14 ticks. After
								// that each tick adds 2p, e.g. ticks 15 and 16 give dp -2 then -6,
								// an accelerating slide.
								if (++p > 0)
								{
									dp -= p << 1;
								}
							}

							switch (((cellStates[index])[0]))
							{
								case 1:
									zf = mx - z - 1;
									y += (-dp << 1) - (mx - 1) * fy / 2 + (zf * fy);
									done &= y > Draw.height;
									break;

								case 2:
									x += (dp << 1) - (mx - 1) * fx / 2 + (z * fx);
									done &= x < 0;
									break;
							}

							Draw.drawFrame(graphics, x, y, 82, zf);
						}
						else
						{
							done = false;
						}

						damage++;
					}

					// Field 4 is set to 1 only when every piece was drawn and all have left the
					// screen: below it for type 1, past the left edge for type 2.
					if (done)
					{
						(cellStates[index])[4] = 1;
					}
					break;
				}

				case 3:
				case 4:
				{
					int c = (cellStates[index])[7];
					int time = 0;
					int frame = 0;
					int tfx = Draw.font(0).charWidth('w');
					int tfy = Draw.fontHeight(0);
					int max = c;
					int skull = -1;

					switch (((cellStates[index])[0]))
					{
						case 3:
							frame = 83;
							time = 87;
							tfx = 26;
							tfy = 36;
							break;

						case 4:
							frame = 84;
							time = 88;
							// Type 4 draws one frame, chosen by state, at z 2 and nothing for
							// later z.
							skull = state == 0 ? 16384 : 16385;
							break;
					}

					// With this start and one increment per piece, piece z first shows once active
					// exceeds z. So the two halves of the time image appear before any text.
					damage = active - max;

					int z = c;

					while (--z >= 0)
					{
						paint:
						if (damage >= 0)
						{
							int x;
							int y;

							switch (z)
							{
								case 0:
								case 1:
									x = drawX - Draw.imageWidth(time) / 2 + (Draw.imageWidth(time) * z);
									y = drawY - Draw.imageHeight(time) / 2;
									break;

								default:
									// Text pieces start at z 2 and are centred under drawY. When
									// the frame image has no frames, display[1] must hold at least
									// c - 2 characters.
									x = drawX - (tfx * (c - 3)) / 2 + (tfx * (z - 2));
									y = drawY + tfy / 2;
									break;
							}

							switch (z)
							{
								case 0:
									Draw.drawFrame(graphics, x, y, time, state);
									break paint;

								case 1:
									Draw.drawFrame(graphics, x, y, time, 7);
									break paint;

								case 2:
									if (skull != -1)
									{
										Draw.drawFrame(graphics, drawX, y, frame, skull);
										break paint;
									}
									break;
							}

							if (skull == -1)
							{
								if (Draw.hasFrames(frame))
								{
									Draw.drawFrame(graphics, x, y, frame, z - 2);
								}
								else
								{
									Draw.applyFont(graphics, 0);
									drawColoredChar(graphics, display[1].charAt(z - 2), x, y - (tfy / 2), 0xFFFFFF);
								}
							}
						}

						damage++;
					}
					break;
				}

				case 5:
				{
					int c = (cellStates[index])[7];
					int timer = c;
					int frame = 0;
					int tfx = Draw.font(0).charWidth('w');
					int tfy = Draw.fontHeight(0);
					int length = display.length;
					int j = 1;

					damage = active - (c << 1);

					// Skipping the whole widget on odd ticks inside this window makes it blink.
					// The continue moves on to the next row of cellStates.
					if (damage >= 0 && illumination / 70 - (c << 1) >= -6 && (damage & 1) != 0)
					{
						continue;
					}

					do
					{
						// j runs 1 then 0, so the two rows use images 86 and 85.
						frame = j + 85;
						tfx = Draw.imageWidth(frame);
						tfy = Draw.imageHeight(frame);

						int count = Draw.imageInfo(frame, 2);
						int k = count;

						while (--k >= 0)
						{
							// the countdown only advances while the widget is showing
							if (damage >= 0 && illumination / 70 - c + (--timer) > 0)
							{
								Draw.drawFrame(graphics, drawX - (count - 1) * tfx / 2 + (tfx * k), drawY - (length - 1) * tfy / 2 + (tfy * j), frame, k);
							}

							damage += 2;
						}
					}
					while (--j >= 0);
					break;
				}

				case 6:
				{
					int timer = 0;
					int phase = 0;
					// dy starts at minus the row's y offset, so the text starts at originY and
					// falls to drawY.
					int dy = -(((cellStates[index])[6]));
					int c = (cellStates[index])[7];
					int tfx = Draw.font(0).charWidth('w');
					int tfy = Draw.fontHeight(0);
					boolean done = true;

					damage = active - (c << 1);

					int z = c;

					while (--z >= 0)
					{
						if (damage >= 0)
						{
							// bounce twice, then fall away
							while (--damage >= 0)
							{
								switch (phase)
								{
									case 0:
									case 1:
										// Each landing resets dy to 0 and gives an upward kick of
										// -5. After the second landing, phase 2 lets the text fall
										// with no floor.
										if ((dy += ++timer) >= 0)
										{
											dy = 0;
											timer = -5;
											phase++;
										}
										break;

									case 2:
										dy += ++timer;
										break;
								}
							}

							int j = display.length;

							while (--j >= 0)
							{
								String part = display[j];
								// Centres each line in c columns. With c 7 and a three-letter
								// part, columns 2 to 4 show its letters 0 to 2, and the other
								// columns skip this line.
								int dz = z - ((c - part.length()) / 2);

								if (dz < 0 || dz >= part.length())
								{
									continue;
								}

								int x = drawX - ((c - 1) * tfx) / 2 + (tfx * z);
								int y = drawY - ((display.length - 1) * tfy) / 2 + (tfy * j) + dy;

								Draw.applyFont(graphics, 0);
								drawColoredChar(graphics, part.charAt(dz), x, y, 0xFFFFFF);
								done &= y > Draw.height;
							}
						}
						else
						{
							done = false;
						}

						damage += 2;
					}

					// Finished only when every character was drawn and all are below the screen.
					if (done)
					{
						(cellStates[index])[4] = 1;
					}
					break;
				}
			}
		}
	}

	private static void drawColoredChar(Graphics graphics, char c, int x, int y, int color)
	{
		graphics.setColor(color);
		graphics.drawChar(c, x, y, Graphics.TOP | Graphics.HCENTER);
	}

	public static void nextSlot()
	{
		// Slots are the four 4-bit groups of slotMask, and a slot whose group is zero is skipped.
		// At least one group in the low 16 bits must be nonzero, or this never ends.
		do
		{
			if (++difficultyLevel > 3)
			{
				difficultyLevel = 0;
			}
		}
		while ((player.slotMask & (0x0F << (difficultyLevel << 2))) == 0);
	}

	public static void previousSlot()
	{
		// Same cycle as nextSlot in reverse, wrapping from 0 to 3.
		do
		{
			if (--difficultyLevel < 0)
			{
				difficultyLevel = 3;
			}
		}
		while ((player.slotMask & (0x0F << (difficultyLevel << 2))) == 0);
	}

	private static void nextActiveArmy()
	{
		// Changes the active army only when turnTimer has run out, then restarts it at 4. Index 0
		// is never chosen, and at least one army from index 1 on must be present and undefeated,
		// or the loop never ends.
		if (turnTimer == 0)
		{
			turnTimer = 4;

			do
			{
				if (++activeArmyIndex >= players.length)
				{
					activeArmyIndex = 1;
				}
			}
			while (players[activeArmyIndex] == null || players[activeArmyIndex].isDefeated());
		}
	}

	private static void updateArmies()
	{
		int i = players.length;

		while (--i >= 0)
		{
			Player army = players[i];

			if (army == null)
			{
				continue;
			}

			for (int j = 5; --j >= 0;)
			{
				Draw.updateAnimation((army).animations, j * 5);
			}

			if (army.orders.size() == 0 || army.holdTimer != 0)
			{
				Draw.setAnimation((army).animations, 0, -1);
			}
			else
			{
				short[] unit = (short[]) (army.orders.firstElement());

				if (unit[17] <= 0 || unit[0] == 0)
				{
					army.orders.removeElementAt(0);
				}
				else
				{
					int unitIcon = 11;

					if (unit[17] <= 21)
					{
						unitIcon = 12;
					}

					if ((unit[1] & 0x4000) != 0)
					{
						unitIcon = -1;
					}

					if (army.animations[0] != unitIcon)
					{
						Draw.setAnimation((army).animations, 0, unitIcon);
					}
				}
			}

			// Each timer here drops by 70 per call and is clamped at 0, and reaching 0 resets its
			// animation slot.
			if (army.cooldown != 0)
			{
				army.cooldown -= 70;

				if (army.cooldown <= 0)
				{
					army.cooldown = 0;
					army.animations[5] = 14;
				}
			}

			if (army.boostTimer != 0)
			{
				army.boostTimer -= 70;

				if (army.boostTimer <= 0 || army.boostLevel == 0)
				{
					army.boostTimer = 0;
					army.boostLevel = 0;
					army.animations[15] = 18;
				}
			}

			if (army.holdTimer != 0)
			{
				army.holdTimer -= 70;

				if (army.holdTimer <= 0)
				{
					army.holdTimer = 0;
				}
			}

			if (army.bonusTimer != 0)
			{
				army.bonusTimer -= 70;

				if (army.bonusTimer <= 0 || army.bonusCount == 0)
				{
					army.bonusTimer = 0;
					army.bonusCount = 0;

					if (!army.isAi())
					{
						blinkPhase = 0;
					}
				}
				else if (army.bonusTimer < 20000 && army.bonusTimer + 70 >= 20000)
				{
					if (!army.isAi())
					{
						advanceTurn();
					}
				}
			}

			if (army.slowTimer != 0)
			{
				army.slowTimer -= 70;

				if (army.slowTimer <= 0)
				{
					army.slowTimer = 0;
					army.slowLevel = 0;
					army.animations[20] = 21;
				}
			}

			if (army.effect != 0)
			{
				army.effectTimer -= 70;

				if (army.effectTimer <= 0)
				{
					army.effect = 0;
				}
			}

			// the first army is not computer controlled
			if (i == 0)
			{
				continue;
			}

			Player army2 = players[i];

			if ((army2.incomeTimer -= 70) <= 0)
			{
				// At most eight grants per payout, each to a random one of four slots.
				for (int gain = 1; gain < 9 && Draw.random(2) == 1; gain++)
				{
					int slot = Draw.random(4);
					int amount = Draw.randomBetween(army2.params[4], army2.params[5]);

					// Difficulty 1, 2 and 3 scale the amount by 110, 125 and 140 percent. An
					// amount of 200 on difficulty 2 becomes 250 before the slot's percentage from
					// params is applied.
					switch (difficulty)
					{
						case 1:
							amount = amount * 110 / 100;
							break;

						case 2:
							amount = amount * 125 / 100;
							break;

						case 3:
							amount = amount * 140 / 100;
							break;
					}

					army2.addResource(slot, (amount * army2.params[slot + 6]) / 100);
				}

				army2.incomeTimer = Draw.randomBetween(army2.params[2], army2.params[3]);

				if (army2.bonusCount > 0)
				{
					army2.bonusCount--;
					// While bonus count remains, the next payout waits twice as long.
					army2.incomeTimer <<= 1;
				}
			}

			if ((army2.thinkTimer -= 70) <= 0)
			{
				army2.thinkTimer = Draw.randomBetween(army2.params[10], army2.params[11]);

				if (army2.isDefeated())
				{
					// Defeated armies recover only in gameState2 2 or 7, then wait 2000 before
					// thinking again.
					switch (gameState2)
					{
						case 2:
						case 7:
							army2.recover();
							army2.thinkTimer = 2000;
							break;
					}
				}
				else
				{
					if (army2.orders.size() > 0)
					{
						short[] top = (short[]) (army2.orders.firstElement());

						boolean doIt = (top[1] & 0x2000) != 0;

						if (!doIt)
						{
							if (Draw.random(1000) < ((army2.holdTimer > 0 || (top[1] & 0x4000) != 0) ? army2.params[13] : army2.params[12]))
							{
								doIt = true;
								// Once the roll succeeds, flag 0x2000 keeps the decision on the
								// order for later thinks.
								top[1] |= 0x2000;
							}
						}

						// Acts only while top[17] * 70 exceeds the cooldown and top[17] is at most
						// three quarters of top[18].
						if (doIt && top[17] * 70 > army2.cooldown && top[17] <= top[18] * 3 / 4)
						{
							boolean moved = false;

							switch (army2.level(1))
							{
								case 1:
									if (army2.canUse(1))
									{
										army2.perform(1, -1);
									}
									moved = true;
									break;

								case 2:
									army2.perform(1, -1);
									moved = true;
									break;

								case 3:
									if (top[17] <= 7)
									{
										army2.perform(1, -1);
									}
									moved = true;
									break;
							}

							if (!moved)
							{
								switch (army2.level(0))
								{
									case 3:
										if (army2.orders.size() >= 3)
										{
											army2.perform(0, -1);
										}
										break;
								}
							}
						}
					}

					if (army2.level(0) == 1 && (army2.resources[3] < 3000 || army2.resources[1] < 3000))
					{
						army2.perform(0, -1);
					}
					else if (army2.threshold == 0)
					{
						// Merges the groups of slots 2 and 3. count is the number of consecutive
						// set bits from bit 0, e.g. 0b0111 gives 3.
						int target = (army2.slotMask >> 12 | army2.slotMask >> 8) & 0x000F;
						int count = 0;

						while ((target & (1 << count)) != 0)
						{
							count++;
						}

						if (count != 0)
						{
							army2.threshold = (byte) (1 + Draw.roll(count));
						}
					}
					else
					{
						if (Math.max(army2.level(2), army2.level(3)) >= army2.threshold)
						{
							// Starting at the smallest int lets the first eligible opponent win.
							// Only indices 0 to 3 are scored, and strengthScale must be nonzero.
							int r0 = 0x80000000;
							int s0 = 0;

							// pick the most attractive opponent
							for (int j = 4; --j >= 0;)
							{
								Player other = players[j];

								if (j == army2.index || other == null || other.isDefeated())
								{
									continue;
								}

								int r = army2.hostility[j] * army2.params[14] / 100;
								int dz = other.strength - army2.strength;
								int gz = dz * 100 / army2.strengthScale;

								if (gz < 0)
								{
									r += (-gz) * army2.params[15] / 100;
								}
								else
								{
									r += gz * army2.params[16] / 100;
								}

								r += Draw.random(100) * army2.params[18] / 100;

								if (r > r0)
								{
									r0 = r;
									s0 = j;
								}
							}

							if (s0 != -1)
							{
								if (army2.resources[2] > army2.resources[3] && army2.level(2) > 1)
								{
									army2.perform(2, s0);
									army2.threshold = 0;
								}
								else if (army2.level(2) == 1 || army2.level(2) == 3)
								{
									army2.perform(2, s0);
									army2.thinkTimer = 100;
								}
								else if (army2.level(0) >= 2)
								{
									switch (army2.level(0))
									{
										case 2:
											if (army2.busyTimer == 0)
											{
												army2.perform(0, -1);
												army2.thinkTimer = 100;
											}
											break;
									}
								}
								else
								{
									army2.perform(3, s0);
									army2.threshold = 0;

									army2.incomeTimer = Math.max(army2.incomeTimer, 2000);
									army2.thinkTimer = Math.max(army2.thinkTimer, 2000);
								}
							}
						}
					}
				}
			}
		}
	}

	private static void initMenu()
	{
		try
		{
			// Returns without change when input is off or image 60 is not loaded. Any failure
			// inside is swallowed, leaving the earlier layout.
			if (!inputEnabled)
			{
				return;
			}

			if (!Draw.isLoaded(60))
			{
				return;
			}

			int w = Draw.imageWidth(60);
			int h = Draw.imageHeight(60);
			int ch = 0;

			// The board is six by six tiles of image 60. With 20-pixel tiles that gives 120, and
			// on a 240-wide screen originX is 60.
			screenWidth = w * 6;
			screenHeight = h * 6;
			// A square screen counts as portrait.
			flipped = Draw.height >= Draw.width;

			if (isPortrait())
			{
				// Portrait keeps a 58-pixel strip at the bottom and landscape one at the right. ch
				// is height taken off before the board is centred.
				boardY = Draw.height - 58;
				boardX = (Draw.width - 232) / 2;

				ch += Draw.imageHeight(120);
			}
			else
			{
				boardY = (Draw.height - 232) / 2;
				boardX = Draw.width - 58;

				switch (gameState2)
				{
					case 0:
					case 1:
						ch += (Draw.imageHeight(11) << 1);
						break;
				}
			}

			originX = (Draw.width - screenWidth) / 2;
			originY = (Draw.height - screenHeight - ch) / 2;
			cameraX = originX + (screenWidth / 2);
			cameraY = originY + (screenHeight / 2);
		}
		catch (Throwable t)
		{
		}
	}

	private static boolean isPortrait()
	{
		return flipped ? true : false;
	}

	public static boolean isLandscape()
	{
		return flipped ? false : true;
	}

	private static void paintBackground(Graphics graphics, int id)
	{
		int midId = id + 1;
		int hId = id + 2;
		int vId = id + 3;
		int hId2 = id + 4;
		int leftId = id + 7;
		int rightId = id + 8;

		int sky = 0;
		int floor = 0;

		// Only ids 18, 27, 36 and 45 have colours, and any other id paints both halves with 0.
		// Keep this table in step with clearScreen.
		switch (id)
		{
			case 18:
				sky = Draw.color(21);
				floor = Draw.color(22);
				break;

			case 27:
				sky = Draw.color(23);
				floor = Draw.color(24);
				break;

			case 36:
				sky = Draw.color(25);
				floor = Draw.color(26);
				break;

			case 45:
				sky = Draw.color(27);
				floor = Draw.color(28);
				break;
		}

		graphics.setColor(sky);
		graphics.fillRect(0, 0, Draw.width, Draw.height >> 1);
		graphics.setColor(floor);
		graphics.fillRect(0, Draw.height >> 1, Draw.width, Draw.height >> 1);

		int tw = Draw.imageWidth(id);
		int th = Draw.imageHeight(id);
		int ty = (screenHeight - th) / 2;

		// Tiles are drawn outward from each side of the board until past the screen edge. tw must
		// be positive or these loops never end.
		int x = originX - Draw.imageWidth(leftId) + Draw.imageInfo(leftId, 5);
		int y = originY + ty;

		// repeat the tile out to both screen edges
		while (x > 0)
		{
			Draw.drawImage(graphics, x - tw, y, id);
			x -= tw;
		}

		x = originX + screenWidth + Draw.imageInfo(rightId, 5);

		while (x < Draw.width)
		{
			Draw.drawImage(graphics, x, y, id);
			x += tw;
		}

		Draw.drawImage(graphics, originX + screenWidth / 2, originY, midId);
		Draw.drawImage(graphics, originX + screenWidth / 2, originY + screenHeight, hId);
		Draw.drawImage(graphics, originX, originY + screenHeight / 2, vId);
		Draw.drawImage(graphics, originX + screenWidth, originY + screenHeight / 2, hId2);
	}

	public static void clearScreen(Graphics graphics)
	{
		int background = 0;

		// Same id-to-colour table as the sky in paintBackground.
		switch (HG.difficultyCode)
		{
			case 18:
				background = Draw.color(21);
				break;

			case 27:
				background = Draw.color(23);
				break;

			case 36:
				background = Draw.color(25);
				break;

			case 45:
				background = Draw.color(27);
				break;
		}

		graphics.setColor(background);
		Draw.fillRect(graphics, 0, 0, Draw.width, Draw.height);
	}
}
